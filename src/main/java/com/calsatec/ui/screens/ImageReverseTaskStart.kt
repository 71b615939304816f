package com.calsatec.ui.screens

import com.calsatec.data.ImageReversePromptWorker
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ImageReverseTask
import com.calsatec.model.ImageReverseTaskStatus
import java.util.UUID

/**
 * Stores a new image-to-prompt task for the chosen reverse model (ImageReverseSelectionStore) and
 * queues ImageReversePromptWorker for it; the screen then follows the task by its id. Without a
 * model the worker fails the task with its message.
 */
internal suspend fun PreferencesManager.startImageReverseTask(
    imagePath: String,
    mimeType: String,
    prompt: String,
    sourceType: String,
    videoUrl: String
): ImageReverseTask {
    val choice = ImageReverseSelectionStore.get(this)
    val task = ImageReverseTask(
        id = UUID.randomUUID().toString(),
        apiConfigId = choice?.api?.id.orEmpty(),
        modelName = choice?.model.orEmpty(),
        imagePath = imagePath,
        mimeType = mimeType,
        sourceType = sourceType,
        sourceUrl = videoUrl,
        userPrompt = prompt,
        status = ImageReverseTaskStatus.QUEUED
    )
    upsertImageReverseTask(task)
    ImageReversePromptWorker.enqueue(appContext, task.id)
    return task
}
