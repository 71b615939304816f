/*
 * Builds a click handler that copies the model info and the image prompt to the clipboard, one per
 * line, leaving out whichever is blank.
 */
package com.calsatec.ui.screens

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.calsatec.model.GeneratedImage

fun fullscreenImageOverlayCopy(
    clipboardManager: ClipboardManager,
    modelInfo: String,
    currentImage: GeneratedImage
): () -> Unit = {
    val text = listOf(modelInfo, currentImage.prompt)
        .filter { it.isNotBlank() }
        .joinToString("\n")
    clipboardManager.setText(AnnotatedString(text))
}
