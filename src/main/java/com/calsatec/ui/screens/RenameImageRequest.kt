/*
 * Marks an image as the rename target by storing it in the shared rename-image state, replacing
 * any earlier one.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.GeneratedImage

private class RenameImageRequest(
    private val renameHistoryImage: MutableState<GeneratedImage?>,
) : (
    GeneratedImage,
) -> Unit {
    override fun invoke(image: GeneratedImage) {
        renameHistoryImage.value = image
    }
}
