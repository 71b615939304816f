/*
 * Draws the retry button's content inside a row: a 16dp refresh icon, a 5dp gap, then a 12sp label
 * that switches to a submitting message whenever submitting is true.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ChatGenerationToolCardRetryLabel(submitting: Boolean) {
    // With a null content description, accessibility services announce only the label text next to
    // the icon.
    Icon(
        Icons.Filled.Refresh,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    // Fixed gap keeps the icon and label apart, since RowScope lays them out side by side.
    Spacer(modifier = Modifier.width(5.dp))
    Text(
        if (submitting) "提交中" else "重试生成",
        fontSize = 12.sp,
    )
}
