/*
 * Supplies a row-scoped composable showing one plain text label in the ambient text style.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CancelLabel {
    @JvmField
    val Content: @Composable RowScope.() -> Unit = {
        // Text
        Text(text = "取消")
    }
}
