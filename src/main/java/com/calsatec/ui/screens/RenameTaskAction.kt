/*
 * Callable that saves a new name for one remote task. It launches the rename request in the given
 * scope, writes a success text or the error message to the status state, and then reloads the task
 * list. The pending rename is cleared straight away, without waiting for the request.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RenameTaskAction(
    private val scope: CoroutineScope,
    private val manager: PreferencesManager,
    private val task: UnifiedAppApi.RemoteTask,
    private val nameState: androidx.compose.runtime.MutableState<String>,
    private val statusState: androidx.compose.runtime.MutableState<String>,
    private val tasksState: androidx.compose.runtime.MutableState<List<UnifiedAppApi.RemoteTask>>,
    private val context: Context,
    private val taskDurationOverrides: MutableState<Map<String, Int>>,
    private val pendingRenameTask: androidx.compose.runtime.MutableState<UnifiedAppApi.RemoteTask?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The name is read when the coroutine runs, not when the action was built, and leading
            // and trailing spaces are trimmed before sending.
            val result = UnifiedAppApi.renameTask(manager, task.id, nameState.value.trim())
            statusState.value = if (result.isSuccess) "名称已保存" else result.exceptionOrNull()?.message ?: "名称保存失败"
            loadTasksAsync(scope, manager, tasksState, context, taskDurationOverrides)
        }
        // This runs right after launch returns, before the request completes, so the pending
        // rename is cleared even if saving later fails.
        pendingRenameTask.value = null
    }
}
