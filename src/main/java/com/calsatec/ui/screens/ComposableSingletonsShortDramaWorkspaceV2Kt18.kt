package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsShortDramaWorkspaceV2Kt18 {
    /**
     * Same as CancelLabel. Changing this label does not change that one.
     */
    @JvmField
    val lambda18: @Composable RowScope.() -> Unit = {
        // Text
        Text(text = "取消")
    }
}
