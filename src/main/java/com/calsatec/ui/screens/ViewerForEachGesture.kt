/*
 * Runs the viewer's pointer handling for one pager page over and over. Each pass hands one gesture
 * to viewerPointerGesture, which opens a pointer event scope and lets viewerZoomPanGesture update
 * the shared scale, offset and visibility states.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.gestures.forEachGesture
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.viewerForEachGesture(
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
    // forEachGesture restarts the block after each gesture and waits until every pointer is up
    // before the next pass, so an early return still ends the whole gesture.
    forEachGesture {
        viewerPointerGesture(
            pageIndex = pageIndex,
            pagerState = pagerState,
            scaleDelegate = scaleDelegate,
            showViewerControlsDelegate = showViewerControlsDelegate,
            showZoomHintDelegate = showZoomHintDelegate,
            viewportWidthDelegate = viewportWidthDelegate,
            viewportHeightDelegate = viewportHeightDelegate,
            offsetXDelegate = offsetXDelegate,
            offsetYDelegate = offsetYDelegate
        )
    }
}
