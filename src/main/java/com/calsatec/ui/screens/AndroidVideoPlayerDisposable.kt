/*
 * Releases the given ExoPlayer when a Compose disposable effect leaves composition or restarts.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class AndroidVideoPlayerDisposable(private val player: ExoPlayer) :
    DisposableEffectResult {
    override fun dispose() = player.release()
}
