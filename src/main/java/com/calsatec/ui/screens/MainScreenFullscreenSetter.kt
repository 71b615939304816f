/*
 * Copies the received flag, true or false, straight into the shared fullscreen state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class MainScreenFullscreenSetter(
    private val isFullscreen: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        isFullscreen.value = p1
    }
}
