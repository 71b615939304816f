package com.calsatec.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import com.calsatec.data.BillingDisplay
import com.calsatec.data.ImageReversePromptWorker
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ImageReverseTask
import com.calsatec.model.ImageReverseTaskStatus

private fun applyReverseTaskToUi(
    resultText: MutableState<String>,
    chargeText: MutableState<String>,
    errorText: MutableState<String>,
    isRunning: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    isBusy: MutableState<Boolean>,
    task: ImageReverseTask
) {
    // isBusy stays true for any shown task, finished ones included; only showModeTask clears it
    // when no task exists.
    resultText.value = task.result
    // Nothing is charged at zero credits, so the charge line is left empty. Otherwise the token
    // count is input plus output, e.g. 120 + 80 shows "200 Token".
    chargeText.value = if (task.chargedCredits > 0.0) {
        "${BillingDisplay.amount(task.chargedCredits)} · ${task.inputTokens + task.outputTokens} Token"
    } else ""
    errorText.value = task.errorMessage
    // Every status other than QUEUED or RUNNING counts as not running.
    isRunning.value = task.status == ImageReverseTaskStatus.QUEUED || task.status == ImageReverseTaskStatus.RUNNING
    statusMessage.value = task.statusMessage
    isBusy.value = true
}

private fun clearLinkThumbnail(
    linkThumbnailUrl: MutableState<String>,
    isPreparingLink: MutableState<Boolean>
) {
    linkThumbnailUrl.value = ""
    isPreparingLink.value = false
}

private fun clearLocalVideo(
    localVideoPath: MutableState<String>,
    localVideoName: MutableState<String>,
    localImageBitmap: MutableState<Bitmap?>
) {
    localVideoPath.value = ""
    localVideoName.value = ""
    localImageBitmap.value = null
}

// Shows the stored task of the given mode, or clears the result UI when there is none.
private fun showModeTask(
    videoTaskId: MutableState<String>,
    imageTaskId: MutableState<String>,
    manager: PreferencesManager,
    resultText: MutableState<String>,
    chargeText: MutableState<String>,
    errorText: MutableState<String>,
    isRunning: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    isBusy: MutableState<Boolean>,
    mode: String
) {
    val rawTaskId = if (mode == "video") videoTaskId.value else imageTaskId.value
    // A blank id and an id whose task is no longer stored both fall through to clearing the UI.
    val id = rawTaskId.takeIf { it.isNotBlank() }
    val task = id?.let { manager.imageReverseTasks.firstOrNull { task -> task.id == it } }
    if (task != null) {
        applyReverseTaskToUi(resultText, chargeText, errorText, isRunning, statusMessage, isBusy, task)
    } else {
        isRunning.value = false
        statusMessage.value = ""
        resultText.value = ""
        chargeText.value = ""
        errorText.value = ""
        isBusy.value = false
    }
}

internal fun detachReverseTask(
    manager: PreferencesManager,
    context: Context,
    videoTaskId: MutableState<String>,
    imageTaskId: MutableState<String>,
    currentMode: MutableState<String>,
    isRunning: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    mode: String
) {
    val taskId = if (mode == "video") videoTaskId.value else imageTaskId.value
    // The mode's slot is emptied before the blank check, so it ends up empty even when no task was
    // attached.
    if (mode == "video") videoTaskId.value = "" else imageTaskId.value = ""
    if (taskId.isBlank()) return
    val task = manager.imageReverseTasks.firstOrNull { it.id == taskId }
    // A task that is still pending is updated and its worker cancelled before it is removed.
    if (task?.status == ImageReverseTaskStatus.QUEUED || task?.status == ImageReverseTaskStatus.RUNNING) {
        manager.updateImageReverseTask(taskId) { it.copy(status = ImageReverseTaskStatus.CANCELLED) }
        ImageReversePromptWorker.cancel(context, taskId)
    }
    manager.deleteImageReverseTask(taskId)
    if (mode == currentMode.value) {
        isRunning.value = false
        statusMessage.value = ""
    }
    isRunning.value = false
    statusMessage.value = ""
}

private fun queryDisplayName(context: Context, uri: Uri): String = runCatching {
    // A null or empty cursor and any thrown exception all yield an empty name.
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else "" }
        .orEmpty()
}.getOrDefault("")
