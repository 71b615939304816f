/*
 * Holds 11 sp purple700 text "恢复项目默认参数" (restore project default parameters), used as the body of
 * a Row-based button.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.purple700

internal object RestoreDefaultsButtonSlot {
    /**
     * The RowScope receiver matches the content parameter of Material3 buttons.
     */
    @JvmField
    val restoreDefaultsButtonContent: @Composable RowScope.() -> Unit = {
        Text("恢复项目默认参数", color = purple700, fontSize = 11.sp)
    }
}
