/*
 * Shows the confirm button's 12sp label, switching to a submitting message whenever submitting is
 * true, so the text tracks request progress.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ChatGenerationToolCardConfirmLabel(submitting: Boolean) {
    Text(
        if (submitting) "提交中" else "确认生成",
        fontSize = 12.sp,
    )
}
