/*
 * Deletes a remote task, puts the outcome in the shared status text, then reloads the task list
 * whether or not the delete worked.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import kotlinx.coroutines.CoroutineScope

suspend fun deleteTaskAndReload(
    prefsManager: PreferencesManager,
    task: UnifiedAppApi.RemoteTask,
    statusState: MutableState<String>,
    scope: CoroutineScope,
    tasksState: MutableState<List<UnifiedAppApi.RemoteTask>>,
    context: Context,
    taskDurationOverridesState: MutableState<Map<String, Int>>
) {
    // The raw task id gets a "huiyu-task:" prefix before deletion, so id 7 is sent as
    // "huiyu-task:7".
    val result = UnifiedAppApi.deleteTask(prefsManager, "huiyu-task:${task.id}")
    // On failure, show the exception's message, or a fixed fallback if it has none.
    val msg = if (result.isSuccess) "任务已删除" else (result.exceptionOrNull()?.message ?: "删除失败")
    statusState.value = msg
    // Reloading also runs after a failed delete, so the list is refreshed from the server in both
    // cases.
    loadTasksAsync(scope, prefsManager, tasksState, context, taskDurationOverridesState)
}
