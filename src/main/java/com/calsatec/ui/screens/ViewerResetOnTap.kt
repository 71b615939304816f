/*
 * Builds a tap handler that, wherever the tap lands, launches a coroutine in the given scope to
 * reset zoom, pan and visibility through viewerResetCoroutine.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Offset argument is ignored. Each tap starts a new coroutine, and repeated taps just write
 * the same reset values again.
 */
internal fun viewerResetOnTap(
    scope: CoroutineScope,
    scaleDelegate: MutableState<Float>,
    offsetXDelegate: MutableFloatState,
    offsetYDelegate: MutableFloatState,
    showZoomHintDelegate: MutableState<Boolean>,
    showViewerControlsDelegate: MutableState<Boolean>
): (Offset) -> Unit = { 
    scope.launch {
        viewerResetCoroutine(
            scaleDelegate = scaleDelegate,
            offsetXDelegate = offsetXDelegate,
            offsetYDelegate = offsetYDelegate,
            showZoomHintDelegate = showZoomHintDelegate,
            showViewerControlsDelegate = showViewerControlsDelegate
        )
    }
}
