/*
 * Returns the content for a voice preset's preview button, choosing its text by comparing
 * preset.voiceId with two shared state ids. A generating match wins over a playing match, and the
 * text is green only while this preset is playing.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.calsatec.model.AudioVoicePreset
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.purple700

/** 音色试听按钮标签：生成中 / 停止 / 试听 */
fun voicePreviewLabel(
    preset: AudioVoicePreset,
    generatingPreviewVoiceId: MutableState<String>,
    playingVoiceId: MutableState<String>,
): @Composable RowScope.() -> Unit = {
    val label = when {
        // The text and the colour are decided separately. If both ids equal this voiceId, the
        // label reads 生成中 but is still drawn green, because the colour checks only playingVoiceId.
        generatingPreviewVoiceId.value == preset.voiceId -> "生成中"
        playingVoiceId.value == preset.voiceId -> "停止"
        else -> "试听"
    }
    Text(
        text = label,
        color = if (playingVoiceId.value == preset.voiceId) accentGreen else purple700,
        fontSize = 9.sp,
    )
}
