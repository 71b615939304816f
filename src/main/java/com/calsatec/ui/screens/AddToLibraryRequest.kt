/*
 * Stores the image chosen for adding to the library in shared state, replacing any earlier pending
 * choice.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.GeneratedImage

private class AddToLibraryRequest(
    private val addToLibraryImage: MutableState<GeneratedImage?>,
) : (
    GeneratedImage,
) -> Unit {
    override fun invoke(image: GeneratedImage) {
        addToLibraryImage.value = image
    }
}
