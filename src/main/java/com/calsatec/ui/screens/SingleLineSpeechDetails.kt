/*
 * Lists a speech line's delivery settings as small secondary text. It shows the speaker, voice id,
 * emotion with speed and pitch, then the emphasis and pronunciation notes if they are present.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calsatec.model.ShotSpeechLine
import com.calsatec.ui.theme.textSecondary

internal class SingleLineSpeechDetails(
    private val line: ShotSpeechLine,
    private val voice: String,
) {
    @Composable
    operator fun invoke() {
        // Fallback labels replace a blank speaker or voice. Whitespace-only values count as blank.
        Text(
            text = "角色：${line.speaker.ifBlank { "未指定" }}",
            color = textSecondary,
            fontSize = 11.sp,
        )
        Text(
            text = "voice_id：${voice.ifBlank { "未设置" }}",
            color = textSecondary,
            fontSize = 11.sp,
        )
        // Speed and pitch are rounded to two decimals, so 1.0 shows as 1.00 and 1.234 as 1.23. The
        // decimal separator follows the default locale.
        Text(
            text = "情绪：${line.emotion} · 语速：${"%.2f".format(line.speed)}x · 音高：${"%.2f".format(line.pitch)}",
            color = textSecondary,
            fontSize = 11.sp,
        )
        // The emphasis and pronunciation rows appear only when they are non-blank, so
        // whitespace-only values hide them.
        if (line.emphasis.isNotBlank()) {
            Text(
                text = "重音：${line.emphasis}",
                color = textSecondary,
                fontSize = 11.sp,
            )
        }
        if (line.pronunciation.isNotBlank()) {
            Text(
                text = "发音要求：${line.pronunciation}",
                color = textSecondary,
                fontSize = 11.sp,
            )
        }
    }
}
