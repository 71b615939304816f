/*
 * Runs one history restore as a suspending step and keeps a busy flag and a progress message in
 * line with it. It raises the flag and shows a fixed starting message, then calls editQuickVideo
 * with the entry and every state holder. It lowers the flag again in finally, whatever the
 * outcome. An ordinary exception ends the restore and leaves its message in the progress text, or
 * a fixed fallback when the message is null. Cancellation is rethrown.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.calsatec.data.PreferencesManager
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.MotionApiConfig

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

internal class QuickVideoRestoreTask(
    private val entry: QuickVideoHistoryEntry,
    private val isRestoringHistory: MutableState<Boolean>,
    private val historyRestoreProgress: MutableState<String>,
    private val prefsManager: PreferencesManager,
    private val snackbar: SnackbarHostState,
    private val supportsBuiltInReferenceImages: Boolean,
    private val supportsBuiltInReferenceVideos: Boolean,
    private val supportsBuiltInReferenceAudios: Boolean,
    private val context: Context,
    private val ratioOptions: List<String>,
    private val resolutionOptions: List<String>,
    private val isBuiltInVideo: Boolean,
    private val builtInDurations: List<Int>,
    private val builtInInputModes: List<String>,
    private val scope: CoroutineScope,
    private val currentApi: MutableState<MotionApiConfig?>,
    private val repository: VideoProjectRepository,
    private val promptValue: MutableState<TextFieldValue>,
    private val ratio: MutableState<String>,
    private val resolution: MutableState<String>,
    private val durationMode: MutableState<String>,
    private val duration: MutableIntState,
    private val audioMode: MutableState<String>,
    private val referenceUris: MutableState<List<Uri>>,
    private val universalImageUris: MutableState<List<Uri>>,
    private val universalVideoUris: MutableState<List<Uri>>,
    private val universalAudioUris: MutableState<List<Uri>>,
    private val universalUploadOrder: MutableState<List<Uri>>,
    private val h3Mode: MutableState<String>,
    private val firstFrameUri: MutableState<Uri?>,
    private val lastFrameUri: MutableState<Uri?>,
    private val showVideoHistory: MutableState<Boolean>,
    private val pendingEditHistory: MutableState<QuickVideoHistoryEntry?>
) {
    // This must be called from a coroutine, as the launcher does. It returns only after
    // editQuickVideo finishes or throws.
    suspend operator fun invoke() {
        // The flag is raised before any work, so it is already set even if editQuickVideo throws
        // at once.
        isRestoringHistory.value = true
        historyRestoreProgress.value = "正在准备恢复素材"
        try {
            // The argument order follows editQuickVideo's parameters, not this class's.
            // historyRestoreProgress sits among the state holders, and entry goes last.
            editQuickVideo(
                prefsManager, snackbar, supportsBuiltInReferenceImages, supportsBuiltInReferenceVideos, supportsBuiltInReferenceAudios, context, ratioOptions, resolutionOptions, isBuiltInVideo, builtInDurations,
                builtInInputModes, scope, currentApi, repository, historyRestoreProgress, promptValue, ratio, resolution, durationMode, duration, audioMode, referenceUris, universalImageUris,
                universalVideoUris, universalAudioUris, universalUploadOrder, h3Mode, firstFrameUri, lastFrameUri, showVideoHistory, pendingEditHistory, entry
            )
        } catch (e: CancellationException) {
            // Cancellation must propagate; other failures are reported through the progress text.
            throw e
        } catch (e: Exception) {
            // The CancellationException clause must stay above this one. CancellationException is
            // also an Exception, so otherwise it would be caught here and turned into a progress
            // message.
            historyRestoreProgress.value = e.message ?: "素材恢复失败，请重试"
        } finally {
            // This runs on success, failure and cancellation alike. The progress text is not
            // reset, so an error message stays after the flag drops.
            isRestoringHistory.value = false
        }
    }
}
