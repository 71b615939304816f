/*
 * Wraps the delete callback in a no-argument handler bound to the current image.
 */
package com.calsatec.ui.screens

import com.calsatec.model.GeneratedImage

fun fullscreenImageOverlayDelete(
    onDeleteImage: (GeneratedImage) -> Unit,
    currentImage: GeneratedImage
): () -> Unit = {
    onDeleteImage(currentImage)
}
