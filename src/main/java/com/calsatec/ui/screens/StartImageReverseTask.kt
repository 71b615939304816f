/*
 * Validates the current selection, builds a queued reverse-prompt task, saves it and schedules
 * background work for it. The chosen model comes from ImageReverseSelectionStore and the mode
 * comes from the inputs. The task is then stored through prefsManager, and the matching task-id
 * state points at it. The UI is switched to its running state, and only after that is
 * ImageReversePromptWorker enqueued with the id.
 */
package com.calsatec.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calsatec.data.ImageReversePromptWorker
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ImageReverseTask
import com.calsatec.model.ImageReverseTaskStatus

import java.util.UUID

private suspend fun startImageReverseTask(
    prefsManager: PreferencesManager,
    context: Context,
    errorMessage: MutableState<String>,
    inputMode: MutableState<String>,
    videoSourceUrl: MutableState<String>,
    videoSourcePath: MutableState<String>,
    selectedImagePath: MutableState<String>,
    selectedImageMimeType: MutableState<String>,
    customPrompt: MutableState<String>,
    videoReverseTaskId: MutableState<String>,
    imageReverseTaskId: MutableState<String>,
    isAnalyzing: MutableState<Boolean>,
    showResult: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    analysisResult: MutableState<String>
) {
    val selectedConfig = ImageReverseSelectionStore.get(prefsManager)
    if (selectedConfig == null) {
        errorMessage.value = "请先选择反推模型"
        return
    }
    // Video mode needs both the "video" input mode and a URL or local path. For example, mode
    // "video" with both sources blank falls back to "image", so the image-path check below
    // applies.
    val requestMode = if (inputMode.value == "video" && (videoSourceUrl.value.isNotBlank() || videoSourcePath.value.isNotBlank())) {
        "video"
    } else {
        "image"
    }

    if (requestMode == "image" && selectedImagePath.value.isBlank()) {
        errorMessage.value = "请先选择图片，或切换到视频模式后粘贴链接/选择视频"
        return
    }
    if (requestMode == "video" && videoSourceUrl.value.isBlank() && videoSourcePath.value.isBlank()) {
        errorMessage.value = "请先粘贴视频分享链接或选择本地视频"
        return
    }

    // A video task reuses imagePath for the local video path and fixes the MIME type to video/mp4.
    // sourceUrl is filled only for video.
    val task = ImageReverseTask(
        id = UUID.randomUUID().toString(),
        apiConfigId = selectedConfig.api.id,
        modelName = selectedConfig.model,
        imagePath = if (requestMode == "image") selectedImagePath.value else videoSourcePath.value,
        mimeType = if (requestMode == "image") selectedImageMimeType.value else "video/mp4",
        sourceType = requestMode,
        sourceUrl = if (requestMode == "video") videoSourceUrl.value else "",
        userPrompt = customPrompt.value,
        status = ImageReverseTaskStatus.QUEUED
    )
    // The task is saved before enqueueing, because the worker receives nothing but the id.
    prefsManager.upsertImageReverseTask(task)
    if (requestMode == "video") {
        videoReverseTaskId.value = task.id
    } else {
        imageReverseTaskId.value = task.id
    }
    isAnalyzing.value = true
    showResult.value = true
    statusMessage.value = if (requestMode == "video") "服务端正在解析视频..." else ""
    errorMessage.value = ""
    analysisResult.value = ""
    ImageReversePromptWorker.enqueue(context, task.id)
}
