/*
 * Supplies a receiver-free composable that draws one bold text line in textPrimary, usable in any
 * slot that takes a plain composable lambda.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.calsatec.ui.theme.textPrimary

internal object DeletePromptTemplateDialogTitle {
    @JvmField
    val Content: @Composable () -> Unit = {
        // Text
        Text(text = "删除分析提示词", fontWeight = FontWeight.Bold, color = textPrimary)
    }
}
