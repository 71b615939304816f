/*
 * Supplies a row-scoped composable text label in accentRed; only the color is set, so size and
 * weight come from the ambient style.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calsatec.ui.theme.accentRed

internal object ConfirmDeleteProjectLabel {
    @JvmField
    val Content: @Composable RowScope.() -> Unit = {
        // Text
        Text(text = "确认删除", color = accentRed)
    }
}
