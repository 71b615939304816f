/*
 * Callback that binds the held ExoPlayer to any PlayerView passed in, replacing its current
 * player.
 */
package com.calsatec.ui.screens

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

private class PlayerAttacher(private val player: ExoPlayer) : (PlayerView) -> Unit {
    override fun invoke(playerView: PlayerView) {
        playerView.player = player
    }
}
