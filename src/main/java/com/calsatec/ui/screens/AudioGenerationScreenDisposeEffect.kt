/*
 * Cleans up audio playback when the screen leaves composition: any running preview job is
 * cancelled and the shared playback states go to stopPlayback.
 */
package com.calsatec.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

@Composable
internal fun AudioGenerationScreenDisposeEffect(
    previewJob: MutableState<Job?>,
    player: MutableState<MediaPlayer?>,
    playingVoiceId: MutableState<String>,
    playingTaskId: MutableState<String>,
    playbackPositionMs: MutableIntState,
    playbackDurationMs: MutableIntState,
) {
    // Keyed on Unit, the effect is set up once, so onDispose runs on leaving composition, not on
    // each recomposition.
    DisposableEffect(Unit) {
        onDispose {
            previewJob.value?.cancel()
            stopPlayback(player, playingVoiceId, playingTaskId, playbackPositionMs, playbackDurationMs)
        }
    }
}
