/*
 * Starts or stops previewing the selected trim range and records the outcome in shared Compose
 * state. Starting hides the scrub frame, resets the shown position to the trim start and plays
 * from there. Stopping only pauses and clears the flag, leaving position state as it was.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters

internal class VideoTrimPreviewToggle(
    private val videoPlayer: ExoPlayer,
    private val isPreviewingState: MutableState<Boolean>,
    private val showScrubFrameState: MutableState<Boolean>,
    private val trimStartMsState: MutableState<Long>,
    private val playbackPositionMsState: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        val isPreviewing = isPreviewingState.value
        if (isPreviewing) {
            videoPlayer.pause()
            isPreviewingState.value = false
        } else {
            showScrubFrameState.value = false
            val trimStartMs = trimStartMsState.value
            playbackPositionMsState.value = trimStartMs
            videoPlayer.pause()
            // EXACT seeking lands on trimStartMs itself rather than a nearby keyframe, so the
            // preview begins at the chosen start.
            videoPlayer.setSeekParameters(SeekParameters.EXACT)
            videoPlayer.seekTo(trimStartMs)
            videoPlayer.play()
            isPreviewingState.value = true
        }
    }
}
