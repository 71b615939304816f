/*
 * Exact-seeks the player to scrubTargetMs as read at call time, without writing any state itself.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters

/**
 * 用 EXACT 模式精确 seek 到当前的定位目标时间。
 */
private class SeekToScrubTarget(
    private val videoPlayer: ExoPlayer,
    private val scrubTargetMs: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        videoPlayer.setSeekParameters(SeekParameters.EXACT)
        videoPlayer.seekTo(scrubTargetMs.value)
    }
}
