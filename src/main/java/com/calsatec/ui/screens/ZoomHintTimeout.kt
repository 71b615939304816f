/*
 * Hides the zoom hint 2.5 seconds later, but only if it is showing when called.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun zoomHintTimeout(showZoomHint: MutableState<Boolean>) {
    if (showZoomHint.value) {
        delay(2500)
        showZoomHint.value = false
    }
}
