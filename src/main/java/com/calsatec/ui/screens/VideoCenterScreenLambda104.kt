/*
 * Supplies a 10 sp accentGreen "试听" (listen) label, to be used as RowScope content inside a
 * button.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.accentGreen

internal object VideoCenterScreenLambda104 {
    @JvmField
    val listenButtonContent: @Composable RowScope.() -> Unit = {
        Text("试听", color = accentGreen, fontSize = 10.sp)
    }
}
