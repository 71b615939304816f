/*
 * Composable that shows a 12sp text label for a reasoning level string.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
private fun ReasoningLevelLabel(level: String) {
    // Several keys share one label, and any value not listed, such as an empty string, falls to
    // the else label.
    Text(
        when (level) {
            "auto", "default" -> "自动"
            "low", "light" -> "低"
            "medium" -> "中"
            "high" -> "高"
            else -> "极高"
        },
        fontSize = 12.sp
    )
}
