/*
 * Handles one pointer gesture for a viewer page. Two or more fingers pinch-zoom between 1x and 5x
 * and pan at the same time, while one finger pans only when the page is zoomed in. Offsets stay
 * within limits taken from the viewport size and scale, and the controls and hint flags follow the
 * scale.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

internal suspend fun AwaitPointerEventScope.viewerZoomPanGesture(
    pageIndex: Int,
    pagerState: PagerState,
    scaleDelegate: MutableState<Float>,
    showViewerControlsDelegate: MutableState<Boolean>,
    showZoomHintDelegate: MutableState<Boolean>,
    viewportWidthDelegate: MutableFloatState,
    viewportHeightDelegate: MutableFloatState,
    offsetXDelegate: MutableFloatState,
    offsetYDelegate: MutableFloatState
) {
    // requireUnconsumed = false lets a down already consumed by another handler still start the
    // gesture. Pages other than the current one then return at once.
    awaitFirstDown(requireUnconsumed = false)
    if (pageIndex != pagerState.currentPage) return
    var event = awaitPointerEvent()
    while (event.changes.any { it.pressed }) {
        val pointers = event.changes.filter { it.pressed }
        if (pointers.size >= 2) {
            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            // The pinch factor multiplies the current scale and is then clamped. At 2x, a factor
            // of 3 gives 6, which is stored as 5. A pinch-in at 1x stays at 1 and zeroes the
            // offsets below.
            val nextScale = (scaleDelegate.value * zoom).coerceIn(1f, 5f)
            showViewerControlsDelegate.value = nextScale <= 1f
            // The hint is raised only on the step that leaves 1x, not on every event while already
            // zoomed.
            if (nextScale > 1f && scaleDelegate.value == 1f) showZoomHintDelegate.value = true
            scaleDelegate.value = nextScale
            if (scaleDelegate.value > 1f) {
                // Panning is limited to half of the scaled overflow on each axis.
                val maxX = ((viewportWidthDelegate.floatValue * scaleDelegate.value - viewportWidthDelegate.floatValue) / 2f).coerceAtLeast(0f)
                val maxY = ((viewportHeightDelegate.floatValue * scaleDelegate.value - viewportHeightDelegate.floatValue) / 2f).coerceAtLeast(0f)
            offsetXDelegate.floatValue = (offsetXDelegate.floatValue + pan.x).coerceIn(-maxX, maxX)
            offsetYDelegate.floatValue = (offsetYDelegate.floatValue + pan.y).coerceIn(-maxY, maxY)
            } else {
                offsetXDelegate.floatValue = 0f
                offsetYDelegate.floatValue = 0f
            }
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        } else if (scaleDelegate.value > 1f) {
            val change = pointers.first()
            val delta = change.position - change.previousPosition
            // coerceAtLeast keeps maxX non-negative so coerceIn gets a valid range. A 1000-wide
            // viewport at 2x gives (2000 - 1000) / 2 = 500, so offsetX stays within -500..500.
            val maxX = ((viewportWidthDelegate.floatValue * scaleDelegate.value - viewportWidthDelegate.floatValue) / 2f).coerceAtLeast(0f)
            val maxY = ((viewportHeightDelegate.floatValue * scaleDelegate.value - viewportHeightDelegate.floatValue) / 2f).coerceAtLeast(0f)
            offsetXDelegate.floatValue = (offsetXDelegate.floatValue + delta.x).coerceIn(-maxX, maxX)
            offsetYDelegate.floatValue = (offsetYDelegate.floatValue + delta.y).coerceIn(-maxY, maxY)
            change.consume()
        }
        event = awaitPointerEvent()
    }
}
