/*
 * Parses a generated image's id as a URI and returns saveQuickReferenceImageToGallery's result for
 * that URI.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri

import com.calsatec.model.GeneratedImage

suspend fun saveQuickReferenceImage(
    context: Context,
    image: GeneratedImage,
): Boolean {
    val sourceUri = Uri.parse(image.id)
    return saveQuickReferenceImageToGallery(
        context,
        sourceUri,
    )
}
