/*
 * Restores the default view on a double tap by writing into caller-owned states for scale, pan
 * offsets, controls and the zoom hint.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** 双击恢复默认缩放 */
internal suspend fun PointerInputScope.doubleTapResetGestures(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    controlsVisible: MutableState<Boolean>,
    showZoomHint: MutableState<Boolean>,
) {
    // detectTapGestures keeps listening until cancelled, so every later double tap resets again;
    // single taps are left unhandled.
    detectTapGestures(
        onDoubleTap = {
            scale.floatValue = 1f
            offsetX.floatValue = 0f
            offsetY.floatValue = 0f
            controlsVisible.value = true
            showZoomHint.value = false
        },
    )
}
