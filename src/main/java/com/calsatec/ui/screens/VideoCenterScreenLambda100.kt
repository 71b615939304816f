/*
 * Provides a 10 sp "移除" (remove) label in accentRed, to be used as RowScope content inside a
 * button.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.accentRed

internal object VideoCenterScreenLambda100 {
    /**
     * The red tint sets this action apart from the green listen labels.
     */
    @JvmField
    val removeButtonContent: @Composable RowScope.() -> Unit = {
        Text("移除", color = accentRed, fontSize = 10.sp)
    }
}
