/*
 * Builds the PlayerView for the media preview around an ExoPlayer passed in from outside, which
 * this factory neither creates nor releases.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

internal class ChatMediaPreviewPlayerFactory(
    private val player: ExoPlayer,
) : (Context) -> PlayerView {
    override fun invoke(viewContext: Context): PlayerView {
        return PlayerView(viewContext).apply {
            this.player = this@ChatMediaPreviewPlayerFactory.player
            useController = true
            // The buffering spinner appears only while playback is requested and the player is
            // buffering, not while paused.
            setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        }
    }
}
