/*
 * Adds a finished task's result to the website asset library and writes the outcome to the status
 * text.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi

suspend fun saveTaskResultToLibrary(
    prefsManager: PreferencesManager,
    task: UnifiedAppApi.RemoteTask,
    statusState: MutableState<String>
) {
    // The name falls back in order: resultName, then the first 32 characters of the prompt, then a
    // placeholder. A prompt of only spaces also gets the placeholder.
    val name = task.resultName.ifBlank { task.prompt.take(32).ifBlank { "未命名音频" } }
    val result = UnifiedAppApi.addTaskResultToLibrary(
        prefsManager,
        task.id,
        name,
        "音频"
    )
    // On failure, use the exception's message, or a fixed fallback if there is none.
    val msg = if (result.isSuccess) "已加入网站素材库" else (result.exceptionOrNull()?.message ?: "加入素材库失败")
    statusState.value = msg
}
