/*
 * Puts the viewer back to its unzoomed state in one synchronous pass: scale 1, no pan offset, zoom
 * hint hidden and controls shown.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal fun viewerResetCoroutine(
    scaleDelegate: MutableState<Float>,
    offsetXDelegate: MutableFloatState,
    offsetYDelegate: MutableFloatState,
    showZoomHintDelegate: MutableState<Boolean>,
    showViewerControlsDelegate: MutableState<Boolean>
) {
    scaleDelegate.value = 1f
    offsetXDelegate.floatValue = 0f
    offsetYDelegate.floatValue = 0f
    showZoomHintDelegate.value = false
    showViewerControlsDelegate.value = true
}
