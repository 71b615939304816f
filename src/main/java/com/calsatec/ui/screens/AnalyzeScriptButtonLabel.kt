/*
 * Supplies one fixed 12sp bold text label as composable content for a Row-scoped slot.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object AnalyzeScriptButtonLabel {
    /**
     * Held as a lambda value, so callers can pass it directly wherever RowScope content is
     * expected.
     */
    val Content: @Composable RowScope.() -> Unit = {
        Text("AI 分析剧本", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
