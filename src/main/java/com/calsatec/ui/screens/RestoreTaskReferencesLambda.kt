/*
 * Restores an earlier image-generation task into the editor. It gathers the task's reference
 * images, turns them into resolved URIs and display names, and copies the task's ratio,
 * resolution, quality and prompt into the shared screen states. isRestoringHistory brackets the
 * whole run, and historyRestoreProgress carries progress text and, on failure, the error message.
 * Settings, reference lists, saved drafts and the cleared edit confirmation are written only after
 * the resolved count matches the restored paths.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import com.calsatec.data.resolveReferenceMaterialName
import com.calsatec.model.GeneratedImage
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RestoreTaskReferencesLambda(
    private val task: com.calsatec.model.ImageGenerationTask,
    private val prefsManager: PreferencesManager,
    private val context: Context,
    private val isRestoringHistory: MutableState<Boolean>,
    private val historyRestoreProgress: MutableState<String>,
    private val scope: CoroutineScope,
    private val generatedImages: MutableState<List<GeneratedImage>>,
    private val selectedRatio: MutableState<String>,
    private val selectedResolution: MutableState<String?>,
    private val selectedQuality: MutableState<String?>,
    private val positivePrompt: MutableState<String>,
    private val referenceImageUris: MutableState<List<android.net.Uri>>,
    private val referenceImageNames: MutableState<Map<String, String>>,
    private val editConfirmTask: MutableState<com.calsatec.model.ImageGenerationTask?>,
) {
    suspend operator fun invoke() {
        isRestoringHistory.value = true
        historyRestoreProgress.value = "正在准备恢复素材"
        try {
            // Server-side tasks download their reference files again; local tasks reuse the stored files.
            val restoredPaths = if (task.relayJobId.startsWith("huiyu-task:")) {
                // Files are downloaded into filesDir/history_reuse, and each progress update is
                // written through a new coroutine in scope. Only image MIME types are kept, so
                // other downloaded files are dropped.
                UnifiedAppApi.restoreHistoryReferences(
                    prefsManager,
                    task.relayJobId,
                    File(context.filesDir, "history_reuse"),
                    { progress -> scope.launch { historyRestoreProgress.value = progress } },
                )
                    .filter { it.mimeType.startsWith("image/") }
                    .map { it.file.absolutePath }
            } else {
                // A local task with any missing file fails the whole restore. An empty path list
                // passes this check and restores nothing.
                if (task.referenceImagePaths.any { path -> !File(path).isFile }) {
                    throw IllegalArgumentException("原任务部分素材已丢失，请重新添加素材")
                }
                task.referenceImagePaths
            }
            val uris = restoredPaths.map { path -> Uri.fromFile(File(path)) }
            // Names are worked out up front for each URI string, from the file or the
            // generated-image list, and are later passed to mergeReferenceImageNames as fallbacks.
            val fallbackNameMap = uris.associate { uri ->
                uri.toString() to resolveReferenceMaterialName(
                    context,
                    uri,
                    generatedImages.value,
                )
            }
            // Resolution runs on the IO dispatcher instead of the caller's dispatcher.
            val (resolvedUris, displayNames) =
                withContext(Dispatchers.IO) {
                    context.resolveReferenceMaterials(uris)
                }
            // A size mismatch means at least one reference did not resolve. For example, 3 paths
            // yielding 2 URIs abort the restore before any setting or list is changed.
            if (resolvedUris.size != uris.size) {
                throw IllegalArgumentException("部分参考素材恢复失败，请重试")
            }
            // ifBlank keeps the current selection when the task stored none; for example, a blank
            // task.ratio leaves the user's current ratio in place.
            selectedRatio.value = task.ratio.ifBlank { selectedRatio.value }
            selectedResolution.value = task.resolution.ifBlank { selectedResolution.value }
            selectedQuality.value = task.quality.ifBlank { selectedQuality.value }
            // The original prompt is used unless it is blank, in which case task.prompt is used.
            val sourcePrompt = task.originalPrompt.ifBlank { task.prompt }
            // The flag is true for server-side tasks, which are detected either by the relay job
            // prefix or by the task id prefix.
            positivePrompt.value = ensureImageReferenceMentions(
                sourcePrompt,
                restoredPaths.size,
                task.relayJobId.startsWith("huiyu-task:") || task.id.startsWith("server-image-task-"),
            )
            val finalDisplayNames = mergeReferenceImageNames(emptyMap(), resolvedUris, displayNames, fallbackNameMap)
            referenceImageUris.value = resolvedUris
            referenceImageNames.value = finalDisplayNames
            // The draft paths and names are persisted to preferences, and mapNotNull skips any URI
            // without a path.
            prefsManager.saveImageReferenceDraftPaths(resolvedUris.mapNotNull { it.path })
            prefsManager.saveImageReferenceDraftNames(finalDisplayNames)
            // The edit confirmation is cleared only on success, so editConfirmTask stays set when
            // the restore fails.
            editConfirmTask.value = null
        } catch (error: Exception) {
            // Cancellation is rethrown so that a cancelled scope ends the coroutine instead of
            // showing the cancellation as an error message.
            if (error is CancellationException) throw error
            historyRestoreProgress.value = error.message ?: "素材恢复失败，请重试"
        } finally {
            // This runs after success, failure and cancellation alike, so the restoring flag never
            // stays set.
            isRestoringHistory.value = false
        }
    }
}
