package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calsatec.ui.theme.accentRed

internal object ComposableSingletonsShortDramaWorkspaceV2Kt14 {
    /**
     * No font size is given, so the size comes from the surrounding text style.
     */
    @JvmField
    val lambda14: @Composable RowScope.() -> Unit = {
        // Text
        Text(text = "删除", color = accentRed)
    }
}
