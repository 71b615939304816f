/*
 * Starts a history restore without blocking the caller. Invoking the launcher launches a coroutine
 * in the given scope and runs a new QuickVideoRestoreTask inside it, so the call returns at once.
 * The launcher only holds the screen's state holders and settings and forwards them unchanged. The
 * task and editQuickVideo do all reading and writing of that state.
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The parameters match the task's, but in a different order. Here scope comes first, while in the
 * task it follows builtInInputModes. Many arguments share a type, such as the String and List<Uri>
 * states, so passing one in the wrong position would still compile.
 */
internal class QuickVideoRestoreLauncher(
    private val scope: CoroutineScope,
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
) : () -> Unit {
    override fun invoke() {
        // Each call launches its own coroutine and builds a new task. A restore that is already
        // running is not cancelled here.
        scope.launch {
            // The same scope also goes into the task, which hands it on to editQuickVideo. The
            // trailing () calls the task's suspending operator.
            QuickVideoRestoreTask(
                entry, isRestoringHistory, historyRestoreProgress, prefsManager, snackbar, supportsBuiltInReferenceImages, supportsBuiltInReferenceVideos, supportsBuiltInReferenceAudios, context, ratioOptions, resolutionOptions,
                isBuiltInVideo, builtInDurations, builtInInputModes, scope, currentApi, repository, promptValue, ratio, resolution, durationMode, duration,
                audioMode, referenceUris, universalImageUris, universalVideoUris, universalAudioUris, universalUploadOrder, h3Mode, firstFrameUri, lastFrameUri,
                showVideoHistory, pendingEditHistory
            )()
        }
    }
}
