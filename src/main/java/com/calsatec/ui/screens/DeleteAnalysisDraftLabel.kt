package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.accentRed

internal object DeleteAnalysisDraftLabel {
    /**
     * Same label as DeleteLabel and DeletePromptTemplateLabel, but with a smaller fixed 10.sp font.
     */
    @JvmField
    val Content: @Composable RowScope.() -> Unit = {
        // Text
        Text(text = "删除", color = accentRed, fontSize = 10.sp)
    }
}
