package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.calsatec.ui.theme.textPrimary

internal object DeleteAnalysisDraftDialogTitle {
    /**
     * Bold title in the primary text color, styled the same as DeletePromptTemplateDialogTitle's title.
     */
    @JvmField
    val Content: @Composable () -> Unit = {
        // Text
        Text(text = "删除分析草稿", fontWeight = FontWeight.Bold, color = textPrimary)
    }
}
