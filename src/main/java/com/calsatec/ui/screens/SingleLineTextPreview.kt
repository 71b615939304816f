/*
 * Shows a speech line's text at 12sp in the secondary color. Empty or whitespace-only text is
 * replaced with a fallback label, so the row never renders blank.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calsatec.model.ShotSpeechLine
import com.calsatec.ui.theme.textSecondary

internal class SingleLineTextPreview(
    private val line: ShotSpeechLine,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = line.text.ifBlank { "未填写" },
            color = textSecondary,
            fontSize = 12.sp,
        )
    }
}
