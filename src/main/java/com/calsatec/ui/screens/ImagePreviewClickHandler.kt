/*
 * Handles a click on a generated image by finding the preview asset with the same id, which may be
 * null, and then running the preview job on the IO dispatcher in the given scope.
 */
package com.calsatec.ui.screens

import android.content.Context

import com.calsatec.model.GeneratedImage
import com.calsatec.model.VideoReferenceAsset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class ImagePreviewClickHandler(
    private val previewAssets: List<VideoReferenceAsset>,
    private val scope: CoroutineScope,
    private val context: Context
) : (GeneratedImage) -> Unit {
    override fun invoke(image: GeneratedImage) {
        val asset = previewAssets.find { it.id == image.id }
        scope.launch(Dispatchers.IO) { shortDramaPreviewJob(image, asset, context) }
    }
}
