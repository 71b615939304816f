/*
 * Packages the regenerate-confirmation handler as a no-argument function object that holds the
 * task and all the screen state it needs. On invoke it first clears the confirmation state, then
 * passes the captured task to regenerateTask. It also passes the preferences, scope, work manager,
 * task list, selection and panel states, and returns whatever that call returns.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.work.WorkManager
import com.calsatec.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope

internal class RegenerateTaskAction(
    private val task: com.calsatec.model.ImageGenerationTask,
    private val regenerateConfirmTask: MutableState<com.calsatec.model.ImageGenerationTask?>,
    private val prefsManager: PreferencesManager,
    private val scope: CoroutineScope,
    private val isPreparingTask: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val context: Context,
    private val workManager: WorkManager,
    private val generationTasks: MutableState<List<com.calsatec.model.ImageGenerationTask>>,
    private val selectedGenerationTaskId: MutableState<String?>,
    private val taskPanelExpanded: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // This is cleared before the call, so the confirmation is gone even if regenerateTask
        // throws.
        regenerateConfirmTask.let { it.value = null }
        return regenerateTask(prefsManager, scope, isPreparingTask, errorMessage, context, workManager, generationTasks, selectedGenerationTaskId, taskPanelExpanded, task)
    }

}
