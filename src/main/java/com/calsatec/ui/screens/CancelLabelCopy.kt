package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CancelLabelCopy {
    /**
     * Same as CancelLabel. Changing this label does not change that one.
     */
    @JvmField
    val Content: @Composable RowScope.() -> Unit = {
        // Text
        Text(text = "取消")
    }
}
