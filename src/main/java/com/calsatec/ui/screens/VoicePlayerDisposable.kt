/*
 * Effect cleanup that releases the shared MediaPlayer when the owning composable leaves
 * composition.
 */
package com.calsatec.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class VoicePlayerDisposable(
    private val voicePlayer: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        voicePlayer.value?.release()
        // Nulling the state stops later code from reusing a released player.
        voicePlayer.value = null
    }
}
