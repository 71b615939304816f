/*
 * Carries the image list, starting position and callbacks a fullscreen viewer uses to delete,
 * save, dismiss and report image changes.
 */
package com.calsatec.ui.screens

import com.calsatec.model.GeneratedImage

/**
 * Deleting hands back a list of images, unlike saving.
 */
data class FullscreenImageViewerRequest(
    val images: List<GeneratedImage>,
    val startIndex: Int,
    val onDeleteImage: (GeneratedImage) -> List<GeneratedImage>,
    val onSaveImage: (GeneratedImage) -> Unit,
    val onDismiss: (() -> Unit)? = null,
    val onCurrentImageChanged: ((GeneratedImage) -> Unit)? = null
)
