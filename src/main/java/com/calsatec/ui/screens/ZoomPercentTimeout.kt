/*
 * When the scale differs from 1, shows the zoom percentage for one second. When the scale is
 * exactly 1, hides it at once.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun zoomPercentTimeout(scale: MutableState<Float>, showZoomPct: MutableState<Boolean>) {
    if (scale.value == 1f) {
        showZoomPct.value = false
    } else {
        showZoomPct.value = true
        delay(1000)
        showZoomPct.value = false
    }
}
