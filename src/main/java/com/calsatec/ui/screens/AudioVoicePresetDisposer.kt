/*
 * Cleans up when the voice preset picker leaves composition: it releases the media player held in
 * state and deletes every generated preview audio file on disk.
 */
package com.calsatec.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import java.io.File

class AudioVoicePresetDisposer(
    private val playerState: MutableState<MediaPlayer?>,
    private val generatedPreviewPathsState: MutableState<Map<String, String>>,
    private val scope: DisposableEffectScope
) : DisposableEffectResult {
    override fun dispose() {
        // The player is read from state when dispose runs, so whichever player was stored last
        // gets released, even if it was replaced after this object was made.
        val currentPlayer = playerState.value
        currentPlayer?.release()
        // Remove the preview audio files generated while the picker was open
        generatedPreviewPathsState.value.values.forEach { path ->
            runCatching { File(path).delete() }
        }
    }
}
