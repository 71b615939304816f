/*
 * Points any PlayerView it is handed at the held player.
 */
package com.calsatec.ui.screens

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

internal class VideoTrimPlayerBinder(
    private val videoPlayer: ExoPlayer
) : (PlayerView) -> Unit {
    override fun invoke(view: PlayerView) {
        view.player = videoPlayer
    }
}
