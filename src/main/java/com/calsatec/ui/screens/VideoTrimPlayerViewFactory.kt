/*
 * Builds a PlayerView bound to the given player with built-in controls off, a black shutter and
 * fit scaling.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.graphics.Color as AndroidColor
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

internal class VideoTrimPlayerViewFactory(
    private val videoPlayer: ExoPlayer
) : (Context) -> PlayerView {
    override fun invoke(viewContext: Context): PlayerView {
        val videoPlayerView = PlayerView(viewContext)
        videoPlayerView.apply {
            // With controls off, playback changes only through the player object, such as the
            // preview toggle's calls.
            useController = false
            player = videoPlayer
            setShutterBackgroundColor(AndroidColor.BLACK)
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        return videoPlayerView
    }
}
