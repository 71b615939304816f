package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object OriginalScriptSplitButtonLabel {
    /**
     * Uses the same 12sp bold style as the AnalyzeScriptButtonLabel label; restyle both
     * together.
     */
    val Content: @Composable RowScope.() -> Unit = {
        Text("保留原文拆分", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
