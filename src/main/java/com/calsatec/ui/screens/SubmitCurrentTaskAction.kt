/*
 * Submits the current generation task from a callback and allows a duplicate submission. It first
 * hides the duplicate confirmation, then forwards every field to submitCurrentTask. Each
 * MutableState field is a live holder, so submitCurrentTask sees the prompt, model, ratio,
 * quality, resolution and reference images as they stand at invoke time. The reference error text
 * is a plain String, so it keeps the value it had when this object was built.
 */
package com.calsatec.ui.screens

internal class SubmitCurrentTaskAction(
    private val showDuplicateTaskConfirm: androidx.compose.runtime.MutableState<Boolean>,
    private val referenceError: String,
    private val prefsManager: com.calsatec.data.PreferencesManager,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val isPreparingTask: androidx.compose.runtime.MutableState<Boolean>,
    private val positivePrompt: androidx.compose.runtime.MutableState<String>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
    private val selectedApiId: androidx.compose.runtime.MutableState<String>,
    private val selectedApiModel: androidx.compose.runtime.MutableState<String>,
    private val referenceImageUris: androidx.compose.runtime.MutableState<List<android.net.Uri>>,
    private val selectedRatio: androidx.compose.runtime.MutableState<String>,
    private val generationTasks: androidx.compose.runtime.MutableState<List<com.calsatec.model.ImageGenerationTask>>,
    private val negativePrompt: androidx.compose.runtime.MutableState<String>,
    private val selectedQuality: androidx.compose.runtime.MutableState<String?>,
    private val selectedResolution: androidx.compose.runtime.MutableState<String?>,
    private val context: android.content.Context,
    private val referenceImageNames: androidx.compose.runtime.MutableState<Map<String, String>>,
    private val generatedImages: androidx.compose.runtime.MutableState<List<com.calsatec.model.GeneratedImage>>,
    private val workManager: androidx.work.WorkManager,
    private val selectedGenerationTaskId: androidx.compose.runtime.MutableState<String?>,
    private val taskPanelExpanded: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The flag goes to false before submitting; the same holder is also passed on below, so
        // submitCurrentTask can read or set it again.
        showDuplicateTaskConfirm.value = false
        // Every holder is forwarded unchanged and allowDuplicate is fixed to true, which is the
        // only value this callback passes.
        submitCurrentTask(
            referenceError = referenceError,
            prefsManager = prefsManager,
            scope = scope,
            isPreparingTask = isPreparingTask,
            positivePrompt = positivePrompt,
            errorMessage = errorMessage,
            selectedApiId = selectedApiId,
            selectedApiModel = selectedApiModel,
            referenceImageUris = referenceImageUris,
            selectedRatio = selectedRatio,
            generationTasks = generationTasks,
            negativePrompt = negativePrompt,
            selectedQuality = selectedQuality,
            selectedResolution = selectedResolution,
            showDuplicateTaskConfirm = showDuplicateTaskConfirm,
            context = context,
            referenceImageNames = referenceImageNames,
            generatedImages = generatedImages,
            workManager = workManager,
            selectedGenerationTaskId = selectedGenerationTaskId,
            taskPanelExpanded = taskPanelExpanded,
            allowDuplicate = true
        )
    }
}
