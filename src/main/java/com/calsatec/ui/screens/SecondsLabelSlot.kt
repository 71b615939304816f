/*
 * Draws a small one-line "秒数" (seconds) label at 9 sp.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object SecondsLabelSlot {
    /**
     * maxLines = 1 keeps the label on one 12 sp line; any overflow is clipped, not wrapped.
     */
    @JvmField
    val secondsLabel: @Composable () -> Unit = { Text("秒数", fontSize = 9.sp, lineHeight = 12.sp, maxLines = 1) }
}
