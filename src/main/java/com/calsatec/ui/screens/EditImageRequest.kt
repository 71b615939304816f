/*
 * Turns a history image into an edit task and publishes it as the pending edit confirmation, after
 * first resetting the restore-progress text.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.GeneratedImage
import com.calsatec.model.ImageGenerationTask

internal class EditImageRequest(
    private val historyRestoreProgress: MutableState<String>,
    private val editConfirmTask: MutableState<ImageGenerationTask?>,
) : (
    GeneratedImage,
) -> Unit {
    override fun invoke(image: GeneratedImage) {
        historyRestoreProgress.value = ""
        // The image prompt fills both prompt fields.
        editConfirmTask.value =
            ImageGenerationTask(
                id = image.id,
                prompt = image.prompt,
                originalPrompt = image.prompt,
                quality = image.quality,
                ratio = image.ratio,
                referenceImagePaths = image.referenceImagePaths,
                relayJobId = image.serverTaskId.takeIf { it.isNotBlank() }?.let { "huiyu-task:$it" }.orEmpty(),
            )
    }
}
