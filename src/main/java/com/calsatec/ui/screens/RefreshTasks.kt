/*
 * Reloads stored generation tasks on the IO dispatcher and replaces the task list state only when
 * it changed. It then checks the selected task id against the freshly loaded tasks, not the state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ImageGenerationTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun refreshTasks(
    prefsManager: PreferencesManager,
    latestGenerationTasksDelegate: State<List<ImageGenerationTask>>,
    generationTasksDelegate: MutableState<List<ImageGenerationTask>>,
    selectedGenerationTaskIdDelegate: MutableState<String>
) {
    val tasks = withContext(Dispatchers.IO) { prefsManager.imageGenerationTasks }
    if (tasks != latestGenerationTasksDelegate.value) {
        generationTasksDelegate.value = tasks
    }
    // Keep the current selection while it still exists; otherwise fall back to the first task.
    if (selectedGenerationTaskIdDelegate.value.isBlank() || tasks.none { it.id == selectedGenerationTaskIdDelegate.value }) {
        // Example: selection x with tasks [a, b] becomes a's id. With no tasks, orEmpty sets an
        // empty id.
        selectedGenerationTaskIdDelegate.value = tasks.firstOrNull()?.id.orEmpty()
    }
}
