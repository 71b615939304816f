/*
 * Wraps one viewer gesture in a pointer event scope and passes every state holder through
 * unchanged to viewerZoomPanGesture, which needs that scope to await events.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.viewerPointerGesture(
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
    // The scope stays open until viewerZoomPanGesture returns, which happens when all pointers
    // lift or when the page is not the pager's current page.
    awaitPointerEventScope {
        viewerZoomPanGesture(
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
