/*
 * Fills a lazy list with the quick video composer's sections in a fixed order: config card,
 * composer, ratio, resolution and duration, then the optional audio mode, token estimate and
 * reference error items, then actions, and finally the task log when it has entries. The same
 * MutableState instances go to several items, so a value set in one item, such as the prompt,
 * ratio or frames, is the value the actions item receives. Plain values like isBuiltInVideo,
 * tokenEstimateKey and referenceError are fixed for each instance, but taskLog is read again on
 * every invoke. Most sections are helper objects built with their state and then invoked with the
 * item's scope.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.input.TextFieldValue

import com.calsatec.data.PreferencesManager
import com.calsatec.data.VideoCreditQuote
import com.calsatec.data.VideoProjectRepository
import com.calsatec.data.VideoTokenEstimate
import com.calsatec.data.VideoTokenEstimateKey
import com.calsatec.model.GeneratedImage
import com.calsatec.model.ModelCapability
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.VideoWorkspace

import kotlinx.coroutines.CoroutineScope

// Builds the lazy list items of the quick video composer.
internal class QuickVideoComposerListContent(
    private val isBuiltInVideo: Boolean,
    private val tokenEstimateKey: VideoTokenEstimateKey?,
    private val referenceError: String?,
    private val showModelPicker: MutableState<Boolean>,
    private val currentApi: MutableState<MotionApiConfig?>,
    private val selectedCapability: ModelCapability?,
    private val usesBuiltInInputModes: Boolean,
    private val supportsBuiltInReferenceImages: Boolean,
    private val supportsBuiltInReferenceVideos: Boolean,
    private val supportsBuiltInReferenceAudios: Boolean,
    private val maxReferenceImages: Int,
    private val maxReferenceVideos: Int,
    private val maxReferenceAudios: Int,
    private val showUniversalImageSourceChoice: MutableState<Boolean>,
    private val showUniversalVideoSourceChoice: MutableState<Boolean>,
    private val previewReferenceUri: MutableState<String?>,
    private val previewFrameSlot: MutableState<String?>,
    private val previewMediaUri: MutableState<String?>,
    private val previewMediaIsAudio: MutableState<Boolean>,
    private val universalImageUris: MutableState<List<Uri>>,
    private val universalVideoUris: MutableState<List<Uri>>,
    private val universalAudioUris: MutableState<List<Uri>>,
    private val universalUploadOrder: MutableState<List<Uri>>,
    private val referenceUris: MutableState<List<Uri>>,
    private val showInstructionPreview: MutableState<Boolean>,
    private val showReferenceSourceChoice: MutableState<Boolean>,
    private val showPromptClearConfirm: MutableState<Boolean>,
    private val fullscreenPromptValue: MutableState<TextFieldValue>,
    private val promptValue: MutableState<TextFieldValue>,
    private val showFullscreenPrompt: MutableState<Boolean>,
    private val clipboardManager: ClipboardManager,
    private val h3Mode: MutableState<String>,
    private val firstFrameUri: MutableState<Uri?>,
    private val lastFrameUri: MutableState<Uri?>,
    private val pendingFrameSlot: MutableState<String?>,
    private val showFrameSourceChoice: MutableState<Boolean>,
    private val universalAudioPicker: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    private val context: Context,
    private val showReferenceMentions: MutableState<Boolean>,
    private val promptBringIntoViewRequester: BringIntoViewRequester,
    private val promptHasFocus: MutableState<Boolean>,
    private val ratioOptions: List<String>,
    private val resolutionOptions: List<String>,
    private val builtInDurations: List<Int>,
    private val extraVideoHistoryNames: Map<String, String>,
    private val generatedHistoryImages: MutableState<List<GeneratedImage>>,
    private val ratio: MutableState<String>,
    private val resolution: MutableState<String>,
    private val durationMode: MutableState<String>,
    private val duration: MutableIntState,
    private val audioMode: MutableState<String>,
    private val tokenEstimateLoading: MutableState<Boolean>,
    private val tokenEstimateRetry: MutableIntState,
    private val tokenEstimate: MutableState<VideoTokenEstimate?>,
    private val tokenEstimateError: MutableState<String?>,
    private val isGenerating: MutableState<Boolean>,
    private val isRestoringHistory: MutableState<Boolean>,
    private val isVideoCreditQuoteLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val prefsManager: PreferencesManager,
    private val repository: VideoProjectRepository,
    private val tokenReferenceUris: List<Uri>,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val snackbar: SnackbarHostState,
    private val runningQuickBatchIds: MutableState<Set<String>>,
    private val taskLog: MutableState<List<String>>,
    private val lastSubmitTimeMs: MutableState<Long>,
    private val videoCreditQuote: MutableState<VideoCreditQuote?>,
    private val videoTimerText: String,
) : Function1<LazyListScope, Unit> {
                    // Implementing Function1<LazyListScope, Unit> lets an instance be passed where
                    // a LazyListScope.() -> Unit content lambda is expected, because Kotlin treats
                    // the two function types as interchangeable for non-literal values. Items are
                    // added without keys, so the list tracks them by position, and each
                    // conditional item below shifts the positions of the items after it.
                    override fun invoke(listScope: LazyListScope) {
                        // The config card gets the same currentApi state object that the composer
                        // and actions items receive, so any value written to it is seen by all
                        // three.
                        listScope.item {
                            // Unlike the other sections, this one is called directly instead of
                            // being constructed and then invoked with the item scope.
                            QuickVideoConfigCard(
                                showModelPicker = showModelPicker,
                                currentApi = currentApi,
                                isBuiltIn = isBuiltInVideo,
                                capability = selectedCapability,
                            )
                        }
                        // The composer gets the largest share of state: per-media reference lists
                        // and their limits, first and last frame slots, preview and dialog flags,
                        // the prompt and its fullscreen copy, and the audio picker launcher.
                        listScope.item {
                            // firstFrameUri, lastFrameUri, referenceUris, h3Mode and promptValue
                            // are the same objects later given to QuickVideoActionsItem, so what
                            // is entered here reaches the actions item without any copying step;
                            // invoke(this) passes the item scope as the receiver.
                            QuickVideoComposerItem(
                                usesBuiltInInputModes = usesBuiltInInputModes,
                                supportsBuiltInReferenceImages = supportsBuiltInReferenceImages,
                                supportsBuiltInReferenceVideos = supportsBuiltInReferenceVideos,
                                supportsBuiltInReferenceAudios = supportsBuiltInReferenceAudios,
                                maxReferenceImages = maxReferenceImages,
                                maxReferenceVideos = maxReferenceVideos,
                                maxReferenceAudios = maxReferenceAudios,
                                showUniversalImageSourceChoice = showUniversalImageSourceChoice,
                                showUniversalVideoSourceChoice = showUniversalVideoSourceChoice,
                                previewReferenceUri = previewReferenceUri,
                                previewFrameSlot = previewFrameSlot,
                                previewMediaUri = previewMediaUri,
                                previewMediaIsAudio = previewMediaIsAudio,
                                universalImageUris = universalImageUris,
                                universalVideoUris = universalVideoUris,
                                universalAudioUris = universalAudioUris,
                                universalUploadOrder = universalUploadOrder,
                                referenceUris = referenceUris,
                                currentApi = currentApi,
                                showInstructionPreview = showInstructionPreview,
                                showReferenceSourceChoice = showReferenceSourceChoice,
                                showPromptClearConfirm = showPromptClearConfirm,
                                fullscreenPromptValue = fullscreenPromptValue,
                                promptValue = promptValue,
                                showFullscreenPrompt = showFullscreenPrompt,
                                clipboardManager = clipboardManager,
                                h3Mode = h3Mode,
                                firstFrameUri = firstFrameUri,
                                lastFrameUri = lastFrameUri,
                                pendingFrameSlot = pendingFrameSlot,
                                showFrameSourceChoice = showFrameSourceChoice,
                                universalAudioPicker = universalAudioPicker,
                                context = context,
                                showReferenceMentions = showReferenceMentions,
                                promptBringIntoViewRequester = promptBringIntoViewRequester,
                                promptHasFocus = promptHasFocus,
                                ratioOptions = ratioOptions,
                                resolutionOptions = resolutionOptions,
                                builtInDurations = builtInDurations,
                                extraVideoHistoryNames = extraVideoHistoryNames,
                                generatedHistoryImages = generatedHistoryImages,
                            ).invoke(this)
                        }
                        // ratioOptions is the same list the composer receives, and this ratio
                        // state object is the one handed to the actions item, so a choice made
                        // here is the value that item gets.
                        listScope.item {
                            QuickVideoRatioSection(
                                ratioOptions = ratioOptions,
                                ratio = ratio,
                            ).invoke(this)
                        }
                        // The resolution section mirrors the ratio section: it shares
                        // resolutionOptions with the composer and the resolution state with the
                        // actions item.
                        listScope.item {
                            QuickVideoResolutionSection(
                                resolutionOptions = resolutionOptions,
                                resolution = resolution,
                            ).invoke(this)
                        }
                        // Duration takes the built-in flag and the selected capability together
                        // with durationMode and the MutableIntState duration, and both of those
                        // states also go to the actions item; builtInDurations is the same list
                        // the composer got.
                        listScope.item {
                            QuickVideoDurationItem(
                                isBuiltInVideo = isBuiltInVideo,
                                builtInDurations = builtInDurations,
                                durationMode = durationMode,
                                duration = duration,
                                selectedCapability = selectedCapability,
                            ).invoke(this)
                        }
                        // The audio mode item is added only for non-built-in video; for built-in
                        // video, audioMode is still passed to the actions item and keeps whatever
                        // value it already had.
                        if (!isBuiltInVideo) {
                            listScope.item {
                                QuickVideoAudioModeItem(
                                    audioMode = audioMode,
                                ).invoke(this)
                            }
                        }
                        // When tokenEstimateKey is null, no estimate item is added, but the
                        // actions item still receives the key, possibly null, and shares the
                        // loading and estimate states used here.
                        tokenEstimateKey?.let { key ->
                            listScope.item {
                                // The arguments are positional, so they must follow the helper's
                                // constructor order: key, loading flag, retry counter, estimate,
                                // then error.
                                QuickVideoTokenEstimateItem(
                                    key,
                                    tokenEstimateLoading,
                                    tokenEstimateRetry,
                                    tokenEstimate,
                                    tokenEstimateError,
                                ).invoke(this)
                            }
                        }
                        // A non-null referenceError shows as its own item here and is also handed
                        // unchanged to the actions item below; when it is null, this item is left
                        // out and the actions item receives null.
                        referenceError?.let { reason ->
                            listScope.item {
                                QuickVideoReferenceErrorItem(
                                    referenceError = reason,
                                ).invoke(this)
                            }
                        }
                        // The actions item receives the widest set of state: scope, repository,
                        // prefsManager, snackbar and context, the submit bookkeeping
                        // (runningQuickBatchIds, taskLog, lastSubmitTimeMs, videoCreditQuote), and
                        // every form value set by the items above.
                        listScope.item {
                            // The actions item holds the same taskLog state that gates the log
                            // item below, so once that state gains entries from any holder, the
                            // log item is added on the next invoke.
                            QuickVideoActionsItem(
                                referenceError = referenceError,
                                tokenEstimateKey = tokenEstimateKey,
                                promptValue = promptValue,
                                isGenerating = isGenerating,
                                isRestoringHistory = isRestoringHistory,
                                isVideoCreditQuoteLoading = isVideoCreditQuoteLoading,
                                tokenEstimateLoading = tokenEstimateLoading,
                                tokenEstimate = tokenEstimate,
                                scope = scope,
                                prefsManager = prefsManager,
                                repository = repository,
                                usesBuiltInInputModes = usesBuiltInInputModes,
                                tokenReferenceUris = tokenReferenceUris,
                                onWorkspaceChanged = onWorkspaceChanged,
                                context = context,
                                currentApi = currentApi,
                                snackbar = snackbar,
                                h3Mode = h3Mode,
                                firstFrameUri = firstFrameUri,
                                lastFrameUri = lastFrameUri,
                                referenceUris = referenceUris,
                                duration = duration,
                                durationMode = durationMode,
                                ratio = ratio,
                                resolution = resolution,
                                audioMode = audioMode,
                                runningQuickBatchIds = runningQuickBatchIds,
                                taskLog = taskLog,
                                lastSubmitTimeMs = lastSubmitTimeMs,
                                videoCreditQuote = videoCreditQuote,
                            ).invoke(this)
                        }
                        // The check runs only while the list is being built, so with an empty log
                        // no item is added and the timer text is not shown anywhere.
                        if (taskLog.value.isNotEmpty()) {
                            listScope.item {
                                // videoTimerText is a plain String captured at construction, so a
                                // new timer value reaches this item only through a new instance of
                                // this class.
                                QuickVideoTaskLogItem(
                                    videoTimerText = videoTimerText,
                                    taskLog = taskLog,
                                ).invoke(this)
                            }
                        }
                    }
}
