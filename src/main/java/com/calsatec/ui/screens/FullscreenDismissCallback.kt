/*
 * Closes the fullscreen viewer. It runs the request's optional onDismiss first, then clears the
 * shared viewer request and sets the fullscreen flag to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class FullscreenDismissCallback(
    private val request: FullscreenImageViewerRequest,
    private val rootViewerRequestState: MutableState<FullscreenImageViewerRequest?>,
    private val isFullscreenState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        request.onDismiss?.invoke()
        rootViewerRequestState.value = null
        isFullscreenState.value = false
    }
}
