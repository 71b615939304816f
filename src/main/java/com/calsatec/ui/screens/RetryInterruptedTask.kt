/*
 * Retries one interrupted generation task from a dialog callback. The task is fixed at
 * construction, while the state holders are passed through to retryTask and read at call time. The
 * pending interrupted task is cleared first, then the retry is started.
 */
package com.calsatec.ui.screens

internal class RetryInterruptedTask(
    private val task: com.calsatec.model.ImageGenerationTask,
    private val interruptedRetryTask: androidx.compose.runtime.MutableState<com.calsatec.model.ImageGenerationTask?>,
    private val prefsManager: com.calsatec.data.PreferencesManager,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val isPreparingTask: androidx.compose.runtime.MutableState<Boolean>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
    private val context: android.content.Context,
    private val workManager: androidx.work.WorkManager,
    private val generationTasks: androidx.compose.runtime.MutableState<List<com.calsatec.model.ImageGenerationTask>>,
    private val selectedGenerationTaskId: androidx.compose.runtime.MutableState<String?>,
    private val taskPanelExpanded: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Cleared before the retry starts, so the prompt closes even if retryTask fails.
        interruptedRetryTask.value = null
        // The retry uses the captured task, not the state value that was just set to null.
        retryTask(
            prefsManager = prefsManager,
            scope = scope,
            isPreparingTask = isPreparingTask,
            errorMessage = errorMessage,
            context = context,
            workManager = workManager,
            generationTasks = generationTasks,
            selectedGenerationTaskId = selectedGenerationTaskId,
            taskPanelExpanded = taskPanelExpanded,
            task = task
        )
    }
}
