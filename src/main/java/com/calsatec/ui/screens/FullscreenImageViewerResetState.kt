/*
 * Puts the viewer back to its default state: scale 1, no pan offset, and controls visible. A scale
 * of exactly 1 also hides the zoom percentage in zoomPercentTimeout.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

fun fullscreenImageViewerResetState(
    scale: MutableState<Float>,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    showViewerControls: MutableState<Boolean>
) {
    scale.value = 1f
    offsetX.floatValue = 0f
    offsetY.floatValue = 0f
    showViewerControls.value = true
}
