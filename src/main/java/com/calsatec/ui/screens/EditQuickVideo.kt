/*
 * All lookups, downloads and checks run first; only then are the passed-in state holders written.
 * The caller's option lists and capability flags decide, per setting, whether the saved value is
 * taken or the current one stays. References end up as file Uris in the combined list, in per-type
 * lists and in the upload order.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import com.calsatec.data.VideoProjectRepository
import com.calsatec.data.referenceCompatibilityError
import com.calsatec.model.MotionApiConfig
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Puts a history entry back into the quick video form: its model, prompt, settings and references.
 * A server task downloads its reference files again; a local task reuses the project's stored
 * files. Any failure throws before the form changes; QuickVideoRestoreTask shows the message.
 */
internal suspend fun editQuickVideo(
    prefsManager: PreferencesManager,
    snackbar: SnackbarHostState,
    supportsBuiltInReferenceImages: Boolean,
    supportsBuiltInReferenceVideos: Boolean,
    supportsBuiltInReferenceAudios: Boolean,
    context: Context,
    ratioOptions: List<String>,
    resolutionOptions: List<String>,
    isBuiltInVideo: Boolean,
    builtInDurations: List<Int>,
    builtInInputModes: List<String>,
    scope: CoroutineScope,
    currentApi: MutableState<MotionApiConfig?>,
    repository: VideoProjectRepository,
    historyRestoreProgress: MutableState<String>,
    promptValue: MutableState<TextFieldValue>,
    ratio: MutableState<String>,
    resolution: MutableState<String>,
    durationMode: MutableState<String>,
    duration: MutableIntState,
    audioMode: MutableState<String>,
    referenceUris: MutableState<List<Uri>>,
    universalImageUris: MutableState<List<Uri>>,
    universalVideoUris: MutableState<List<Uri>>,
    universalAudioUris: MutableState<List<Uri>>,
    universalUploadOrder: MutableState<List<Uri>>,
    h3Mode: MutableState<String>,
    firstFrameUri: MutableState<Uri?>,
    lastFrameUri: MutableState<Uri?>,
    showVideoHistory: MutableState<Boolean>,
    pendingEditHistory: MutableState<QuickVideoHistoryEntry?>,
    entry: QuickVideoHistoryEntry,
) {
    val shot = entry.shot
    // A missing project gives an empty map, so every asset lookup below returns null.
    val assets = repository.load().projects.firstOrNull { it.id == entry.projectId }?.referenceAssets.orEmpty().associateBy { it.id }
    val firstFrame = assets[shot.firstFrameReferenceAssetId]
    val lastFrame = assets[shot.lastFrameReferenceAssetId]
    // (path, media type) of each reference, in the shot's order.
    val references = if (UnifiedAppApi.isTask(shot.taskId)) {
        // Each progress report goes to historyRestoreProgress through a new launch on scope. Only
        // the path and MIME type of each file are kept.
        UnifiedAppApi.restoreHistoryReferences(
            prefsManager,
            shot.taskId,
            File(context.filesDir, "history_reuse"),
        ) { progress -> scope.launch { RestoredAssetsProgressUpdate(progress, historyRestoreProgress)() } }
            .map { it.file.absolutePath to it.mimeType }
    } else {
        // The frame assets are removed so they are not also treated as ordinary references. They
        // fill their own slots below.
        val local = shot.referenceAssetIds.mapNotNull { assets[it] }
            .filter { it.id != firstFrame?.id && it.id != lastFrame?.id }
        // One missing file aborts the restore before any form state changes.
        if ((local + listOfNotNull(firstFrame, lastFrame)).any { !File(it.localPath).isFile } || local.size + listOfNotNull(firstFrame, lastFrame).size < shot.referenceAssetIds.size) {
            throw IllegalArgumentException("原任务部分素材已丢失，请重新添加素材")
        }
        local.map { it.localPath to it.mimeType }
    }
    if (isBuiltInVideo) {
        // Only built-in models are checked against the support flags. A non-null error text
        // becomes the exception message.
        referenceCompatibilityError(
            references.map { it.second },
            supportsBuiltInReferenceImages,
            supportsBuiltInReferenceVideos,
            supportsBuiltInReferenceAudios,
        )?.let { throw IllegalArgumentException(it) }
    }
    val uris = references.map { Uri.fromFile(File(it.first)) }
    // The model the task ran on, when it is still configured.
    prefsManager.getMotionApiConfigs().firstOrNull { it.id == shot.apiConfigId }?.let { currentApi.value = it }
    promptValue.value = TextFieldValue(shot.visualPrompt, TextRange(shot.visualPrompt.length))
    // A value the current model no longer offers keeps the current choice.
    if (ratioOptions.isEmpty() || shot.ratio in ratioOptions) ratio.value = shot.ratio
    if (resolutionOptions.isEmpty() || shot.resolution in resolutionOptions) resolution.value = shot.resolution
    // For other models the saved duration and its mode are always taken. A built-in model with
    // offers [5, 10] and a saved 15 keeps the current duration and mode.
    if (!isBuiltInVideo || builtInDurations.isEmpty() || shot.durationSeconds in builtInDurations) {
        durationMode.value = shot.durationMode
        duration.intValue = shot.durationSeconds
    }
    audioMode.value = shot.audioMode
    referenceUris.value = uris
    // The indexes line up because uris was mapped one-to-one from references. A type that is not
    // image, video or audio stays only in referenceUris and the upload order.
    universalImageUris.value = uris.filterIndexed { i, _ -> references[i].second.startsWith("image/") }
    universalVideoUris.value = uris.filterIndexed { i, _ -> references[i].second.startsWith("video/") }
    universalAudioUris.value = uris.filterIndexed { i, _ -> references[i].second.startsWith("audio/") }
    universalUploadOrder.value = uris
    firstFrameUri.value = firstFrame?.let { Uri.fromFile(File(it.localPath)) }
    lastFrameUri.value = lastFrame?.let { Uri.fromFile(File(it.localPath)) }
    // A first frame selects FIRST/LAST FRAME only if the model offers that mode. Without a first
    // frame, a form still in that mode falls back to REFERENCE, or to TEXT when there are no
    // references. A last frame alone never selects the mode.
    if (firstFrame != null && "FIRST/LAST FRAME" in builtInInputModes) h3Mode.value = "FIRST/LAST FRAME"
    else if (firstFrame == null && h3Mode.value == "FIRST/LAST FRAME") h3Mode.value = if (uris.isEmpty()) "TEXT" else "REFERENCE"
    // Clears the progress text once the form holds the restored entry.
    historyRestoreProgress.value = ""
    showVideoHistory.value = false
    // Cleared only on success, so the confirmation stays open after a failure.
    pendingEditHistory.value = null
}
