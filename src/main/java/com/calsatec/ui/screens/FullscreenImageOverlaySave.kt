/*
 * Wraps the save callback in a no-argument handler bound to the current image.
 */
package com.calsatec.ui.screens

import com.calsatec.model.GeneratedImage

fun fullscreenImageOverlaySave(
    onSaveImage: (GeneratedImage) -> Unit,
    currentImage: GeneratedImage
): () -> Unit = {
    onSaveImage(currentImage)
}
