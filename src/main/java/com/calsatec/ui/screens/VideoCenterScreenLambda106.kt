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

internal object VideoCenterScreenLambda106 {
    /**
     * The lambda is created once on the object, so every button that uses it shares the same
     * instance.
     */
    @JvmField
    val removeButtonContent: @Composable RowScope.() -> Unit = {
        Text("移除", color = accentRed, fontSize = 10.sp)
    }
}
