/*
 * Builds a PlayerView for a given Context, already bound to the held ExoPlayer, with on-screen
 * controls and aspect-preserving scaling.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

private class PlayerViewFactory(private val player: ExoPlayer) : (Context) -> PlayerView {
    override fun invoke(context: Context): PlayerView = PlayerView(context).apply {
        this.player = this@PlayerViewFactory.player
        useController = true
        // The spinner shows only while buffering with playback requested.
        setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        // Black covers the view until the first frame renders.
        setShutterBackgroundColor(android.graphics.Color.BLACK)
    }
}
