package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calsatec.ui.theme.accentRed

internal object DeletePromptTemplateLabel {
    /**
     * Same content as DeleteLabel but a separate instance, so editing one leaves the other unchanged.
     */
    @JvmField
    val Content: @Composable RowScope.() -> Unit = {
        // Text
        Text(text = "删除", color = accentRed)
    }
}
