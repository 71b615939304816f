/*
 * Handles a delete from the fullscreen image viewer. It asks the request's onDeleteImage for the
 * images that remain, then either reopens the viewer on that list or, if the list is empty, clears
 * the request and leaves fullscreen.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.GeneratedImage

internal class FullscreenDeleteCallback(
    private val request: FullscreenImageViewerRequest,
    private val rootViewerRequestState: MutableState<FullscreenImageViewerRequest?>,
    private val isFullscreenState: MutableState<Boolean>
) : (GeneratedImage) -> Unit {
    override fun invoke(image: GeneratedImage) {
        val nextImages = request.onDeleteImage(image)
        rootViewerRequestState.value = if (nextImages.isEmpty()) {
            null
        } else {
            // The start index goes back to 0 rather than keeping the old one, which could point
            // past the end of the shorter list.
            request.copy(
                images = nextImages,
                startIndex = 0
            )
        }
        if (nextImages.isEmpty()) {
            isFullscreenState.value = false
        }
    }
}
