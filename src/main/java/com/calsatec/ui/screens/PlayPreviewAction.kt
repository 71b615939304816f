/*
 * Click handler for previewing a local file. It holds the file and every playback state holder and
 * forwards them to playFile.
 */
package com.calsatec.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File

/** 本地速听 */
private class PlayPreviewAction(
    private val f: File,
    private val player: MutableState<MediaPlayer?>,
    private val playingVoiceId: MutableState<String>,
    private val playingTaskId: MutableState<String>,
    private val playbackPositionMs: MutableIntState,
    private val playbackDurationMs: MutableIntState,
    private val previewStatus: MutableState<String>,
    private val taskDurationOverrides: MutableState<Map<String, Int>>,
    private val status: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Arguments follow playFile's parameter order with the file last, so changing that
        // signature means updating this call.
        playFile(
            player,
            playingVoiceId,
            playingTaskId,
            playbackPositionMs,
            playbackDurationMs,
            previewStatus,
            taskDurationOverrides,
            status,
            f
        )
    }
}
