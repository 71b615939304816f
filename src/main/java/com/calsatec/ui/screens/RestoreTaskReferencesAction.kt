/*
 * Wraps the history-restore step as a no-argument action for a click handler. Each invoke starts a
 * coroutine in the given scope. That coroutine builds a fresh RestoreTaskReferencesLambda from the
 * captured task and screen states and runs its suspending invoke. The states are shared, so the
 * restore writes straight into the screen's prompt, settings and reference lists.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.model.GeneratedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RestoreTaskReferencesAction(
    private val scope: CoroutineScope,
    private val task: com.calsatec.model.ImageGenerationTask,
    private val prefsManager: PreferencesManager,
    private val context: Context,
    private val isRestoringHistory: MutableState<Boolean>,
    private val historyRestoreProgress: MutableState<String>,
    private val generatedImages: MutableState<List<GeneratedImage>>,
    private val selectedRatio: MutableState<String>,
    private val selectedResolution: MutableState<String?>,
    private val selectedQuality: MutableState<String?>,
    private val positivePrompt: MutableState<String>,
    private val referenceImageUris: MutableState<List<android.net.Uri>>,
    private val referenceImageNames: MutableState<Map<String, String>>,
    private val editConfirmTask: MutableState<com.calsatec.model.ImageGenerationTask?>,
) : () -> Unit {

    override fun invoke() {
        // The empty let discards the launched Job, so invoke returns Unit at once and callers
        // cannot wait for or cancel the restore through this action.
        return scope.launch {
                RestoreTaskReferencesLambda(task, prefsManager, context, isRestoringHistory, historyRestoreProgress, scope, generatedImages, selectedRatio, selectedResolution, selectedQuality, positivePrompt, referenceImageUris, referenceImageNames, editConfirmTask).invoke()
            }.let { }
    }

}
