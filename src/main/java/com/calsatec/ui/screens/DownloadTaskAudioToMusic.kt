/*
 * Downloads a task's output to the app cache, then passes the file to saveToMusic, or sets a fixed
 * failure status.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import java.io.File

suspend fun downloadTaskAudioToMusic(
    context: Context,
    task: UnifiedAppApi.RemoteTask,
    prefsManager: PreferencesManager,
    formatState: MutableState<String>,
    statusState: MutableState<String>
) {
    // The file is named from the task id and format, and a blank format falls back to mp3: id 42
    // with format "" gives huiyu_audio_42.mp3.
    val target = File(
        context.cacheDir,
        "huiyu_audio_${task.id}.${task.format.ifBlank { "mp3" }}"
    )
    val result = UnifiedAppApi.downloadTaskOutput(prefsManager, task.id, target)
    if (result.isSuccess) {
        saveToMusic(context, formatState, statusState, target)
    } else {
        // The exception's details are not shown here; the status is always the same fixed text.
        statusState.value = "下载失败"
    }
}
