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

internal object VideoCenterScreenLambda105 {
    /**
     * Exposed as a static field; callers get the lambda without going through a getter.
     */
    @JvmField
    val listenButtonContent: @Composable RowScope.() -> Unit = {
        Text("试听", color = accentGreen, fontSize = 10.sp)
    }
}
