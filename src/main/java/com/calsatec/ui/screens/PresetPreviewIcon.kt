/*
 * Draws the preview control for one voice preset from two shared voice-id states. A spinner shows
 * while that preset's preview is being generated. Otherwise it shows a play icon that turns green
 * while that preset is the one playing.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsatec.model.AudioVoicePreset
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.purple700

private class PresetPreviewIcon(
    private val preset: AudioVoicePreset,
    private val generatingVoiceIdState: MutableState<String?>,
    private val playingVoiceIdState: MutableState<String?>
) {
    @Composable
    internal operator fun invoke() {
        // The generating state is checked first. So if a preset is both generating and playing,
        // the spinner wins over the icon.
        if (generatingVoiceIdState.value == preset.voiceId) {
            CircularProgressIndicator(
                modifier = Modifier.size(17.dp),
                color = purple700,
                strokeWidth = 2.dp
            )
        } else {
            // A null state, or a state holding another preset's voice id, leaves the icon in its
            // default purple.
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = "试听",
                tint = if (playingVoiceIdState.value == preset.voiceId) accentGreen else purple700
            )
        }
    }
}
