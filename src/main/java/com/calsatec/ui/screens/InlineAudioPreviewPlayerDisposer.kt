/*
 * Releases the current preview MediaPlayer when the owning DisposableEffect leaves composition,
 * and does nothing when no player is held.
 */
package com.calsatec.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class InlineAudioPreviewPlayerDisposer(
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        playerState.value?.release()
    }
}
