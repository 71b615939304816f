/*
 * Clamps a dragged slider range to the video duration and stores it as the new trim bounds,
 * ignoring ranges shorter than 500ms. It then pauses playback and exact-seeks to whichever bound
 * moved more, publishing that time as the scrub target and raising showScrubFrame.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import kotlin.math.absoluteValue
import kotlin.ranges.ClosedFloatingPointRange

/**
 * 拖动裁剪滑块时：更新裁剪范围，暂停播放并精确定位到变化较大的一端。
 * 裁剪范围短于 500ms 时忽略本次拖动。
 */
private class SeekOnRangeChange(
    private val videoPlayer: ExoPlayer,
    private val durationMs: MutableState<Long>,
    private val trimStartMs: MutableState<Long>,
    private val trimEndMs: MutableState<Long>,
    private val isPreviewing: MutableState<Boolean>,
    private val playbackPositionMs: MutableState<Long>,
    private val scrubTargetMs: MutableState<Long>,
    private val showScrubFrame: MutableState<Boolean>
) : (ClosedFloatingPointRange<Float>) -> Unit {

    override fun invoke(range: ClosedFloatingPointRange<Float>) {
        val start = range.start.toLong().coerceIn(0L, durationMs.value)
        val end = range.endInclusive.toLong().coerceIn(0L, durationMs.value)
        // Example: with duration 10000 and range 2000.9..2400, start is 2000 and end is 2400, so
        // the 400ms gap returns early and no state changes.
        if (end - start < 500L) return

        // 哪边变化大，就移动哪边
        val movingStart = (start - trimStartMs.value).absoluteValue >= (end - trimEndMs.value).absoluteValue

        // movingStart is computed before these writes because it compares against the previous
        // bounds; on a tie the start wins.
        trimStartMs.value = start
        trimEndMs.value = end

        // 哪边变化大就把时间指到哪边
        val scrubTarget = if (movingStart) start else end.coerceAtMost((durationMs.value - 1L).coerceAtLeast(0L))

        // 拖动滑块时暂停播放，直接跳到目标时间
        videoPlayer.pause()
        isPreviewing.value = false
        // An end target is capped to durationMs − 1, floored at 0, so dragging the end to 10000 of
        // 10000 seeks to 9999.
        playbackPositionMs.value = scrubTarget
        scrubTargetMs.value = scrubTarget
        showScrubFrame.value = true
        // 精确 seek，不吸附到关键帧
        videoPlayer.setSeekParameters(SeekParameters.EXACT)
        videoPlayer.seekTo(scrubTarget)
    }
}
