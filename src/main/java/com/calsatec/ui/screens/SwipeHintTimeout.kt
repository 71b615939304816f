/*
 * Hides the swipe hint 2.5 seconds later, but only if it is showing when called.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun swipeHintTimeout(showSwipeHint: MutableState<Boolean>) {
    if (showSwipeHint.value) {
        delay(2500)
        showSwipeHint.value = false
    }
}
