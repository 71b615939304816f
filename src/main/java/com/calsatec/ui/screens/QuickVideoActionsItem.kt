package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.calsatec.data.PreferencesManager
import com.calsatec.data.VideoCreditQuote
import com.calsatec.data.VideoProjectRepository
import com.calsatec.data.VideoTokenEstimate
import com.calsatec.data.VideoTokenEstimateKey
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.VideoWorkspace
import kotlinx.coroutines.CoroutineScope

/**
 * The composer's submit row: 生成视频 runs QuickVideoSubmitAction with the composer's state. It
 * waits while a generation, a history restore or a credit quote is under way.
 */
internal class QuickVideoActionsItem(
    private val referenceError: String?,
    private val tokenEstimateKey: VideoTokenEstimateKey?,
    private val promptValue: MutableState<TextFieldValue>,
    private val isGenerating: MutableState<Boolean>,
    private val isRestoringHistory: MutableState<Boolean>,
    private val isVideoCreditQuoteLoading: MutableState<Boolean>,
    private val tokenEstimateLoading: MutableState<Boolean>,
    private val tokenEstimate: MutableState<VideoTokenEstimate?>,
    private val scope: CoroutineScope,
    private val prefsManager: PreferencesManager,
    private val repository: VideoProjectRepository,
    private val usesBuiltInInputModes: Boolean,
    private val tokenReferenceUris: List<Uri>,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val context: Context,
    private val currentApi: MutableState<MotionApiConfig?>,
    private val snackbar: SnackbarHostState,
    private val h3Mode: MutableState<String>,
    private val firstFrameUri: MutableState<Uri?>,
    private val lastFrameUri: MutableState<Uri?>,
    private val referenceUris: MutableState<List<Uri>>,
    private val duration: MutableIntState,
    private val durationMode: MutableState<String>,
    private val ratio: MutableState<String>,
    private val resolution: MutableState<String>,
    private val audioMode: MutableState<String>,
    private val runningQuickBatchIds: MutableState<Set<String>>,
    private val taskLog: MutableState<List<String>>,
    private val lastSubmitTimeMs: MutableState<Long>,
    private val videoCreditQuote: MutableState<VideoCreditQuote?>,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        Button(
            onClick = QuickVideoSubmitAction(
                scope, referenceError, tokenEstimateKey, prefsManager, repository, usesBuiltInInputModes,
                tokenReferenceUris, onWorkspaceChanged, context, currentApi, snackbar, tokenEstimateLoading, tokenEstimate, h3Mode,
                firstFrameUri, lastFrameUri, referenceUris, promptValue, duration, durationMode, ratio, resolution,
                audioMode, runningQuickBatchIds, taskLog, lastSubmitTimeMs
            ),
            enabled = promptValue.value.text.isNotBlank() && !isGenerating.value && !isRestoringHistory.value && !isVideoCreditQuoteLoading.value,
            modifier = Modifier.fillMaxWidth()
        ) { Text("生成视频") }
    }
}
