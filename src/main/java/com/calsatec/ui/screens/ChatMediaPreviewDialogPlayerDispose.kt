/*
 * Releases the given ExoPlayer when the DisposableEffect returning this result leaves composition,
 * freeing its playback resources.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ChatMediaPreviewDialogPlayerDispose(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
