/*
 * Pinch-zooms one pager page and, while zoomed, pans it with one finger, writing into caller-owned
 * states. Each gesture pass starts on a down, skips pages the pager is not showing, then handles
 * events until every finger lifts. Offsets stay clamped to half the extra scaled size per axis.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.forEachGesture
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged

/** 捏合缩放 + 放大后单指平移 */
internal suspend fun PointerInputScope.pagerZoomGestures(
    pageIndex: Int,
    pagerState: PagerState,
    scale: MutableFloatState,
    showZoomHint: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    viewportWidth: MutableFloatState,
    viewportHeight: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
) {
    forEachGesture {
        awaitPointerEventScope {
            // Starts even if the pager already consumed the down.
            awaitFirstDown(requireUnconsumed = false)
            if (pageIndex != pagerState.currentPage) return@awaitPointerEventScope

            do {
                val event = awaitPointerEvent()
                val pressed = event.changes.filter { it.pressed }

                if (pressed.isEmpty()) break

                if (pressed.size >= 2) {
                    // Zoom multiplies the last scale: 1.2 times pinch factor 1.5 gives 1.8,
                    // clamped to 1..5.
                    val newScale = (scale.floatValue * event.calculateZoom()).coerceIn(1f, 5f)
                    // The hint turns on only when leaving exactly scale 1.
                    if (newScale > 1f && scale.floatValue == 1f) {
                        showZoomHint.value = true
                    }
                    scale.floatValue = newScale
                    controlsVisible.value = newScale <= 1f
                    if (newScale > 1f) {
                        val pan = event.calculatePan()
                        // Width 1000 at scale 2 gives (2000 - 1000) / 2 = 500, so offsetX stays
                        // within -500..500.
                        val maxX = ((viewportWidth.floatValue * newScale - viewportWidth.floatValue) / 2f).coerceAtLeast(0f)
                        val maxY = ((viewportHeight.floatValue * newScale - viewportHeight.floatValue) / 2f).coerceAtLeast(0f)
                        offsetX.floatValue = (offsetX.floatValue + pan.x).coerceIn(-maxX, maxX)
                        offsetY.floatValue = (offsetY.floatValue + pan.y).coerceIn(-maxY, maxY)
                    } else {
                        // At scale 1 there is no room to pan, so offsets return to zero.
                        offsetX.floatValue = 0f
                        offsetY.floatValue = 0f
                    }
                    // Consuming moved pointers keeps the pager from reading the pinch as a swipe.
                    event.changes.forEach {
                        if (it.positionChanged()) it.consume()
                    }
                } else if (scale.floatValue > 1f) {
                    val change = pressed.first()
                    val delta = change.position - change.previousPosition
                    val maxX = ((viewportWidth.floatValue * scale.floatValue - viewportWidth.floatValue) / 2f)
                        .coerceAtLeast(0f)
                    val maxY = ((viewportHeight.floatValue * scale.floatValue - viewportHeight.floatValue) / 2f)
                        .coerceAtLeast(0f)
                    offsetX.floatValue = (offsetX.floatValue + delta.x).coerceIn(-maxX, maxX)
                    offsetY.floatValue = (offsetY.floatValue + delta.y).coerceIn(-maxY, maxY)
                    // Consumed so the pager does not scroll while a zoomed page is panned.
                    change.consume()
                }
            } while (true)
        }
    }
}
