package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calsatec.ui.theme.accentRed

internal object ComposableSingletonsShortDramaWorkspaceV2Kt20 {
    /**
     * The red accent marks the destructive choice. The font size comes from the surrounding text
     * style.
     */
    @JvmField
    val lambda20: @Composable RowScope.() -> Unit = {
        // Text
        Text(text = "确认删除", color = accentRed)
    }
}
