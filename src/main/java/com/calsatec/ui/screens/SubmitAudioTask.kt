/*
 * Submits the form values as an audio task and reports the outcome. Model, text, voice, format and
 * speed are read from their states when the call runs. Once the request returns, busy is cleared.
 * On success the new task id and a submitted message are stored; on failure the error message is
 * stored. The task list is refreshed either way.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun submitAudioTask(
    manager: PreferencesManager,
    modelId: androidx.compose.runtime.MutableState<String>,
    text: androidx.compose.runtime.MutableState<String>,
    voiceId: androidx.compose.runtime.MutableState<String>,
    format: androidx.compose.runtime.MutableState<String>,
    speed: androidx.compose.runtime.MutableFloatState,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    taskId: androidx.compose.runtime.MutableState<String>,
    status: androidx.compose.runtime.MutableState<String>,
    scope: CoroutineScope,
    tasks: androidx.compose.runtime.MutableState<List<UnifiedAppApi.RemoteTask>>,
    context: Context,
    taskDurationOverrides: MutableState<Map<String, Int>>,
) {
    // The request id is the current time in milliseconds as a string, so calls made at different
    // milliseconds send different ids.
    val result = UnifiedAppApi.submitAudio(
        preferences = manager,
        modelId = modelId.value,
        prompt = text.value,
        voiceId = voiceId.value,
        format = format.value,
        speed = speed.floatValue,
        requestId = System.currentTimeMillis().toString(),
    )
    // Clearing busy before branching resets it on both success and failure.
    busy.value = false
    result.onSuccess {
        taskId.value = it.id
        status.value = "任务已提交：${it.id}"
    }.onFailure {
        status.value = it.message ?: "提交失败"
    }
    // The reload runs whatever the result, so a failed submission still refreshes the task list.
    loadTasksAsync(scope, manager, tasks, context, taskDurationOverrides)
}
