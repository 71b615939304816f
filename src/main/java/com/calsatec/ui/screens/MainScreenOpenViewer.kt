/*
 * Stores the incoming viewer request in shared state, then sets the fullscreen flag to true, so
 * one call updates both values together on every invocation.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class MainScreenOpenViewer(
    private val rootViewerRequest: MutableState<FullscreenImageViewerRequest?>,
    private val isFullscreen: MutableState<Boolean>
) : (FullscreenImageViewerRequest) -> Unit {
    override fun invoke(request: FullscreenImageViewerRequest) {
        rootViewerRequest.value = request
        isFullscreen.value = true
    }
}
