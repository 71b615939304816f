/*
 * Runs the video tab as one composable that owns all composer, history and library state as
 * remembered MutableState holders and passes those holders by reference to helper builders and
 * dialogs, which change them directly. A one-time startup effect refreshes the video library and
 * remote models, retries queued server deletions, reconciles the selected model, resumes tracking
 * of unfinished batches and seeds history tracking. Derived support, capability and a
 * cost-estimate key follow the selected model and parameters; the estimate and the batch polling
 * each run in their own keyed effect. Dialogs are drawn after the main list and open whenever
 * their nullable holder is non-null or their flag is true.
 */
package com.calsatec.ui.screens

import android.net.Uri
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.calsatec.data.CapabilityRepository
import com.calsatec.data.EffectiveVideoCapabilityResolver
import com.calsatec.data.PreferencesManager
import com.calsatec.data.RemoteVideoModels
import com.calsatec.data.StoryboardVideoParameterSupportResolver
import com.calsatec.data.UnifiedAppApi
import com.calsatec.data.VideoCreditQuote
import com.calsatec.data.VideoProjectRepository
import com.calsatec.data.VideoTokenEstimate
import com.calsatec.data.VideoTokenEstimateKey
import com.calsatec.data.completedQuickVideoHistoryIds
import com.calsatec.model.GeneratedImage
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoWorkspace
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.backgroundPrimary
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 视频标签页（底部第 3 个标签）：选择云端视频模型，填写提示词与参考素材，设置比例、清晰度、
 * 时长与声音方案，查看费用预估后提交到后台批次（QuickVideoBatchWorker），并在生成历史中
 * 播放、保存、编辑、重试、重命名或删除。聊天页转来的提示词会填入提示词框。
 */
@Composable
fun VideoCenterScreen(
    prefsManager: PreferencesManager,
    showTitle: Boolean,
    pendingVideoPrompt: String,
    onVideoPromptCleared: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { VideoProjectRepository(context) }
    // The workspace is read once from the repository on first composition; afterwards it changes
    // only through onWorkspaceChanged or the polling loop.
    val workspace = remember { mutableStateOf(repository.load()) }
    // The callback is remembered so every helper receives the same lambda instance across
    // recompositions.
    val onWorkspaceChanged: (VideoWorkspace) -> Unit = remember { { workspace.value = it } }
    val snackbar = remember { SnackbarHostState() }
    // The initial model is the saved current one, else the first stored config, else null. The
    // startup effect reconciles this again.
    val currentApi = remember {
        mutableStateOf<MotionApiConfig?>(prefsManager.getCurrentMotionApi() ?: prefsManager.getMotionApiConfigs().firstOrNull())
    }
    val showModelPicker = remember { mutableStateOf(false) }
    val showMotionTransfer = remember { mutableStateOf(false) }
    // Each default is passed as remember's calculation, so it runs only when the screen enters
    // composition and later recompositions keep the user's values.
    val promptValue = remember(calculation = QuickVideoPromptDefault)
    val ratio = remember(calculation = QuickVideoRatioDefault)
    val resolution = remember(calculation = QuickVideoResolutionDefault)
    val durationMode = remember(calculation = QuickVideoDurationModeDefault)
    val duration = remember(calculation = QuickVideoDurationDefault)
    val audioMode = remember(calculation = QuickVideoAudioModeDefault)
    val h3Mode = remember(calculation = QuickVideoH3ModeDefault)
    val firstFrameUri = remember { mutableStateOf<Uri?>(null) }
    val lastFrameUri = remember { mutableStateOf<Uri?>(null) }
    val referenceUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val tokenEstimate = remember { mutableStateOf<VideoTokenEstimate?>(null) }
    val tokenEstimateLoading = remember { mutableStateOf(false) }
    val tokenEstimateRetry = remember { mutableIntStateOf(0) }
    val tokenEstimateError = remember { mutableStateOf<String?>(null) }
    val runningQuickBatchIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val taskLog = remember { mutableStateOf<List<String>>(emptyList()) }
    val lastSubmitTimeMs = remember { mutableStateOf(0L) }
    val playingShot = remember { mutableStateOf<StoryboardShot?>(null) }
    val pendingDeleteHistory = remember { mutableStateOf<QuickVideoHistoryEntry?>(null) }
    val pendingRenameHistory = remember { mutableStateOf<QuickVideoHistoryEntry?>(null) }
    val renameDraft = remember { mutableStateOf("") }
    val videoLibrary = remember { mutableStateOf<UnifiedAppApi.RemoteVideoLibrary?>(null) }
    val librarySeriesId = remember { mutableStateOf("") }
    val libraryEpisodeId = remember { mutableStateOf("") }
    val libraryMessage = remember { mutableStateOf("") }
    // The pair holds an id and a flag telling whether that id is a series or a video entry; the
    // delete dialog destructures it that way.
    val pendingLibraryDelete = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val addToLibraryEntry = remember { mutableStateOf<QuickVideoHistoryEntry?>(null) }
    val showLibrarySeriesMenu = remember { mutableStateOf(false) }
    val showLibraryEpisodeMenu = remember { mutableStateOf(false) }
    val libraryVideoName = remember { mutableStateOf("") }
    val libraryAdding = remember { mutableStateOf(false) }
    val libraryAddError = remember { mutableStateOf("") }
    val selectedEntryIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val multiSelectMode = remember { mutableStateOf(false) }
    val previewEntry = remember { mutableStateOf<UnifiedAppApi.RemoteVideoEntry?>(null) }
    val renamingEntry = remember { mutableStateOf<UnifiedAppApi.RemoteVideoEntry?>(null) }
    val movingEntry = remember { mutableStateOf<UnifiedAppApi.RemoteVideoEntry?>(null) }
    val showImportTasks = remember { mutableStateOf(false) }
    // History: unread mark, restore of an entry into the composer; composer: trimming a video reference.
    val hasUnreadHistory = remember { mutableStateOf(false) }
    val pendingEditHistory = remember { mutableStateOf<QuickVideoHistoryEntry?>(null) }
    val pendingResubmitHistory = remember { mutableStateOf<QuickVideoHistoryEntry?>(null) }
    val isRestoringHistory = remember { mutableStateOf(false) }
    val historyRestoreProgress = remember { mutableStateOf("") }
    val showVideoHistory = remember { mutableStateOf(true) }
    val universalImageUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val universalVideoUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val universalAudioUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val universalUploadOrder = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val trimSourceUri = remember { mutableStateOf<Uri?>(null) }
    val showUniversalImageSourceChoice = remember { mutableStateOf(false) }
    val showUniversalVideoSourceChoice = remember { mutableStateOf(false) }
    val showReferenceSourceChoice = remember { mutableStateOf(false) }
    val pendingFrameSlot = remember { mutableStateOf<String?>(null) }
    val showFrameSourceChoice = remember { mutableStateOf(false) }
    val previewReferenceUri = remember { mutableStateOf<String?>(null) }
    val previewFrameSlot = remember { mutableStateOf<String?>(null) }
    val previewMediaUri = remember { mutableStateOf<String?>(null) }
    val previewMediaIsAudio = remember { mutableStateOf(false) }
    val showInstructionPreview = remember { mutableStateOf(false) }
    val showPromptClearConfirm = remember { mutableStateOf(false) }
    val fullscreenPromptValue = remember { mutableStateOf(TextFieldValue("")) }
    val showFullscreenPrompt = remember { mutableStateOf(false) }
    val showReferenceMentions = remember { mutableStateOf(false) }
    val promptHasFocus = remember { mutableStateOf(false) }
    val promptBringIntoViewRequester = remember { BringIntoViewRequester() }
    val generatedHistoryImages = remember { mutableStateOf<List<GeneratedImage>>(emptyList()) }
    val isGenerating = remember { mutableStateOf(false) }
    val isVideoCreditQuoteLoading = remember { mutableStateOf(false) }
    val videoCreditQuote = remember { mutableStateOf<VideoCreditQuote?>(null) }
    val clipboardManager = LocalClipboardManager.current
    // New picks are appended, deduplicated and cut to the model's audio cap; with no model the cap
    // is 0 and every pick is dropped. Example: current [a1], picked [a1, a2, a3], cap 2 gives [a1,
    // a2]. The combined upload order is then rebuilt from all three lists.
    val universalAudioPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        universalAudioUris.value = (universalAudioUris.value + uris).distinct().take(currentApi.value?.builtInVideoMaxReferenceAudios ?: 0)
        universalUploadOrder.value = orderedUpload(universalUploadOrder.value, universalImageUris.value, universalVideoUris.value, universalAudioUris.value, referenceUris.value)
    }

    // Keyed on Unit, this runs once each time the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) {
        refreshVideoLibraryDialog(scope, prefsManager, videoLibrary, librarySeriesId, libraryEpisodeId, libraryMessage)
        RemoteVideoModels.refresh(prefsManager)
        // Server tasks whose delete failed earlier are deleted again; each leaves the queue once the server confirms.
        prefsManager.getPendingServerTaskDeletions().forEach { ClearServerTaskDeletion(prefsManager, it).invoke() }
        val configs = prefsManager.getMotionApiConfigs()
        // A selection whose id still exists is replaced by the freshly loaded copy. Otherwise the
        // stored current model is used, and then the first config; the result is null only when no
        // configs exist.
        currentApi.value = configs.firstOrNull { it.id == currentApi.value?.id } ?: prefsManager.getCurrentMotionApi() ?: configs.firstOrNull()
        // Batches still queued or processing are tracked again, so the polling loop below resumes
        // after the screen is reopened.
        runningQuickBatchIds.value = repository.load().batches
            .filter { it.status in setOf("queued", "processing") }
            .map { it.id }
            .toSet()
        // The first visit starts tracking from the videos already finished; a later finish marks the history unread.
        if (!prefsManager.hasInitializedVideoHistoryTracking()) prefsManager.saveKnownVideoHistoryIds(completedQuickVideoHistoryIds(repository.load()))
        // The unread flag is read from preferences after tracking is seeded, so a first visit does
        // not flag videos that were already finished.
        hasUnreadHistory.value = prefsManager.hasVideoHistoryUnread()
    }
    // A prompt handed over from chat replaces the prompt once, then the hand-over is cleared.
    LaunchedEffect(pendingVideoPrompt) {
        if (pendingVideoPrompt.isNotBlank()) {
            // The cursor is placed at the end of the handed-over text; clearing the hand-over
            // stops the same prompt from being applied on a later composition.
            promptValue.value = TextFieldValue(pendingVideoPrompt, TextRange(pendingVideoPrompt.length))
            onVideoPromptCleared()
        }
    }

    val api = currentApi.value
    // Both lookups are keyed on the selected model, so picking another model recomputes the
    // parameter options and the capability entry; with no model the capability is null.
    val support = remember(api) { StoryboardVideoParameterSupportResolver.resolve(context, api) }
    val capability = remember(api) {
        api?.let { EffectiveVideoCapabilityResolver.find(context, CapabilityRepository.get(context).load(), it.baseUrl, it.selectedModel) }
    }
    // A null model counts as not built-in, which turns off the input modes, the reference limit
    // and the duration snapping below.
    val isBuiltInVideo = api?.serverManaged == true
    // Built-in models take their references through the input modes (text, reference strip, first/last frame).
    val usesBuiltInInputModes = isBuiltInVideo
    // For built-in models the reference list mirrors the upload order whenever a new list is set.
    // For other models referenceUris is left to the composer.
    LaunchedEffect(universalUploadOrder.value) {
        if (usesBuiltInInputModes) referenceUris.value = universalUploadOrder.value
    }
    val ratioOptions = support.ratios
    val resolutionOptions = support.resolutions
    val builtInDurations = support.durationsSeconds
    // When the options change, a ratio or resolution outside them snaps to the first option, and
    // an empty option list leaves the value untouched. For built-in models an unsupported duration
    // switches to custom mode: durations [5, 10] with 8 selected become custom 5.
    LaunchedEffect(support) {
        if (ratioOptions.isNotEmpty() && ratio.value !in ratioOptions) ratio.value = ratioOptions.first()
        if (resolutionOptions.isNotEmpty() && resolution.value !in resolutionOptions) resolution.value = resolutionOptions.first()
        if (isBuiltInVideo && builtInDurations.isNotEmpty() && duration.intValue !in builtInDurations) {
            durationMode.value = "custom"
            duration.intValue = builtInDurations.first()
        }
    }

    // Server-managed models are billed: their estimate must be ready before a submit.
    val owner = prefsManager.getAppAccountSession()?.user?.id
    val tokenEstimateKey = if (api != null && api.serverManaged && !owner.isNullOrBlank()) {
        // The key includes the references as strings, so adding, removing or trimming a reference
        // changes the key and starts a new estimate.
        VideoTokenEstimateKey(owner, api, ratio.value, resolution.value, duration.intValue, referenceUris.value.map { it.toString() })
    } else null
    // A change of key or of the retry counter cancels any running request and starts again;
    // bumping the counter retries with the same key. A null key returns before touching any state,
    // so the last estimate and error stay as they were.
    LaunchedEffect(tokenEstimateKey, tokenEstimateRetry.intValue) {
        val key = tokenEstimateKey ?: return@LaunchedEffect
        // The loading flag and the cleared error are set before the request, so the UI never shows
        // a stale error next to a spinner.
        tokenEstimateLoading.value = true
        tokenEstimateError.value = null
        UnifiedAppApi.estimateVideoTokens(prefsManager, key.api.id, key.ratio, key.resolution, key.durationSeconds, emptyList())
            .onSuccess { tokenEstimate.value = it }
            .onFailure {
                // On failure the estimate is cleared and a fixed fallback message replaces a null
                // exception message; the loading flag is reset on both paths.
                tokenEstimate.value = null
                tokenEstimateError.value = it.message ?: "费用预估失败"
            }
        tokenEstimateLoading.value = false
    }

    // While batches run in the background, the screen re-reads the workspace each second.
    LaunchedEffect(runningQuickBatchIds.value) {
        while (runningQuickBatchIds.value.isNotEmpty()) {
            delay(1000)
            val loaded = repository.load()
            workspace.value = loaded
            // A tracked batch counts as finished as soon as its status leaves queued and
            // processing, whether it completed or failed.
            val finished = loaded.batches.filter { it.id in runningQuickBatchIds.value && it.status !in setOf("queued", "processing") }
            if (finished.isNotEmpty()) {
                runningQuickBatchIds.value = runningQuickBatchIds.value - finished.map { it.id }.toSet()
                // Each finished batch adds one log line: a completion line for completed,
                // otherwise an end line with lastMessage, or the raw status when that message is
                // blank.
                taskLog.value = taskLog.value + finished.map { batch ->
                    if (batch.status == "completed") "视频生成完成" else "视频生成结束：${batch.lastMessage.ifBlank { batch.status }}"
                }
                // The unread mark is re-read from preferences, where it is kept, instead of being
                // set directly.
                hasUnreadHistory.value = prefsManager.hasVideoHistoryUnread()
            }
        }
    }

    // Only built-in models have the limit; 9 references pass, and a 10th one produces the error.
    val referenceError = if (isBuiltInVideo && referenceUris.value.size > 9) "参考素材最多 9 个" else null
    // Projects that pass the filter are sorted newest first and flattened into their entries, so
    // entries keep their in-project order inside each project.
    val historyEntries = workspace.value.projects
        .filter(QuickVideoHistoryFilter)
        .sortedByDescending { it.createdAt }
        .flatMap { QuickVideoHistoryProjectEntries(it).toList() }
    // Both lookups fall back to null when the library is not loaded or the stored id no longer
    // matches; the episode is always null without a series.
    val librarySeries = videoLibrary.value?.series?.firstOrNull { it.id == librarySeriesId.value }
    val libraryEpisode = librarySeries?.episodes?.firstOrNull { it.id == libraryEpisodeId.value }

    // This early return replaces the whole screen, so neither the list nor any dialog below is
    // drawn while motion transfer is open; its back action returns here.
    if (showMotionTransfer.value) return MotionTransferScreen(prefsManager, onBack = { showMotionTransfer.value = false })
    Box(Modifier.fillMaxSize().background(backgroundPrimary)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (showTitle) {
                item { Text("视频生成", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp)) }
            }
            item { TextButton(onClick = { showMotionTransfer.value = true }) { Text("动作迁移", fontSize = 12.sp) } }
            // The summary and hint appear only for built-in models. Of the summary's four
            // callbacks, only the last, which sets h3Mode, does anything; the other three are
            // empty.
            if (usesBuiltInInputModes) {
                item {
                    ChronologicalSupportedReferenceSummary(
                        api?.builtInVideoSupportsReferenceImages == true, api?.builtInVideoSupportsReferenceVideos == true,
                        api?.builtInVideoSupportsReferenceAudios == true, ratio.value, ratioOptions, resolution.value, resolutionOptions,
                        duration.intValue, builtInDurations, h3Mode.value, {}, {}, {}, { h3Mode.value = it }
                    )
                    InputModeHint(
                        usesBuiltInInputModes, api?.builtInVideoSupportsReferenceImages == true, api?.builtInVideoSupportsReferenceVideos == true,
                        api?.builtInVideoSupportsReferenceAudios == true, ratioOptions, resolutionOptions, builtInDurations, h3Mode
                    )
                }
            }
            // The composer adds its items to this list and changes the passed state holders
            // directly. In REFERENCE mode every reference goes with the task; otherwise only the
            // media the prompt text points to is sent.
            QuickVideoComposerListContent(
                isBuiltInVideo, tokenEstimateKey, referenceError, showModelPicker, currentApi, capability, usesBuiltInInputModes,
                api?.builtInVideoSupportsReferenceImages == true, api?.builtInVideoSupportsReferenceVideos == true,
                api?.builtInVideoSupportsReferenceAudios == true, api?.builtInVideoMaxReferenceImages ?: 0,
                api?.builtInVideoMaxReferenceVideos ?: 0, api?.builtInVideoMaxReferenceAudios ?: 0,
                showUniversalImageSourceChoice, showUniversalVideoSourceChoice, previewReferenceUri, previewFrameSlot, previewMediaUri,
                previewMediaIsAudio, universalImageUris, universalVideoUris, universalAudioUris, universalUploadOrder, referenceUris,
                showInstructionPreview, showReferenceSourceChoice, showPromptClearConfirm, fullscreenPromptValue, promptValue,
                showFullscreenPrompt, clipboardManager, h3Mode, firstFrameUri, lastFrameUri, pendingFrameSlot, showFrameSourceChoice,
                universalAudioPicker, context, showReferenceMentions, promptBringIntoViewRequester, promptHasFocus, ratioOptions,
                resolutionOptions, builtInDurations, emptyMap(), generatedHistoryImages, ratio, resolution, durationMode, duration,
                audioMode, tokenEstimateLoading, tokenEstimateRetry, tokenEstimate, tokenEstimateError, isGenerating, isRestoringHistory,
                isVideoCreditQuoteLoading, scope, prefsManager, repository,
                // The references whose assets the task takes, as the submit picks them.
                if (usesBuiltInInputModes && h3Mode.value == "REFERENCE") referenceUris.value else extractQuickVideoReferencedMedia(promptValue.value.text, referenceUris.value),
                onWorkspaceChanged, snackbar, runningQuickBatchIds, taskLog, lastSubmitTimeMs, videoCreditQuote, ""
            ).invoke(this)
            // One trim button per video reference, all inside a single list item; tapping one sets
            // the trim source and opens the trim dialog below.
            item { universalVideoUris.value.forEach { uri -> TextButton(onClick = { trimSourceUri.value = uri }) { Text("裁剪", fontSize = 11.sp) } } }
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("生成历史", color = textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                    if (hasUnreadHistory.value) Text("新", color = accentRed, fontSize = 11.sp)
                }
                // Shown on screen, the history counts as seen: the stored mark clears, this visit keeps showing it.
                LaunchedEffect(hasUnreadHistory.value, workspace.value) {
                    // The effect reruns when the workspace changes, so videos that finish while
                    // the history is shown are marked read as well.
                    if (hasUnreadHistory.value) prefsManager.markVideoHistoryRead(completedQuickVideoHistoryIds(workspace.value))
                }
                // Progress text stays visible while a restore runs and afterwards as long as a
                // message remains.
                if (isRestoringHistory.value || historyRestoreProgress.value.isNotBlank()) {
                    Text(historyRestoreProgress.value, color = textSecondary, fontSize = 11.sp)
                }
            }
            // Each history callback only stores its entry in a pending holder, which opens the
            // matching dialog below; playback and saving to the gallery act at once.
            QuickVideoHistoryListContent(
                entries = historyEntries,
                workspace = workspace.value,
                runningBatchIds = runningQuickBatchIds.value,
                onPlay = { playingShot.value = it.shot },
                onDownload = { entry ->
                    scope.launch {
                        // Saving runs in the screen's scope so the click returns at once; the
                        // toast reports whether the file reached the gallery.
                        val saved = saveVideoPathToGallery(context, entry.shot.resultVideoPath, "video_${entry.shot.id}.mp4")
                        Toast.makeText(context, if (saved) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
                    }
                },
                onAddToDrama = {},
                onAddToLibrary = { entry ->
                    libraryVideoName.value = entry.shot.title
                    libraryAddError.value = ""
                    addToLibraryEntry.value = entry
                },
                onRename = { entry ->
                    renameDraft.value = entry.shot.title
                    pendingRenameHistory.value = entry
                },
                onEdit = { entry -> pendingEditHistory.value = entry },
                onRetry = { pendingResubmitHistory.value = it },
                onDelete = { pendingDeleteHistory.value = it },
            ).invoke(this)
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, content = VideoLibraryButtonSlot.videoLibraryButtonContent)
                    // Both library actions share the same holders, so creating a series or
                    // refreshing updates the selected series and episode and the message line in
                    // one place.
                    TextButton(onClick = LaunchCreateVideoSeries(scope, prefsManager, videoLibrary, librarySeriesId, libraryEpisodeId, libraryMessage)) { Text("新建短剧", fontSize = 12.sp) }
                    TextButton(onClick = RefreshVideoLibraryAction(scope, prefsManager, videoLibrary, librarySeriesId, libraryEpisodeId, libraryMessage)) { Text("刷新", fontSize = 12.sp) }
                }
                if (libraryMessage.value.isNotBlank()) Text(libraryMessage.value, color = textSecondary, fontSize = 11.sp)
            }
            // The series row is always drawn; the episode row appears only once a series is
            // selected.
            SeriesLazyRowContent(videoLibrary, librarySeries, librarySeriesId, libraryEpisodeId, scope, prefsManager, libraryMessage, pendingLibraryDelete).invoke(this)
            librarySeries?.let { series ->
                VideoEpisodeRowContent(series, libraryEpisode, libraryEpisodeId, scope, prefsManager, videoLibrary, librarySeriesId, libraryMessage, pendingLibraryDelete).invoke(this)
            }
            // Import, multi-select and the entry list appear only when both a series and an
            // episode are selected.
            if (libraryEpisode != null) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { showImportTasks.value = true }) { Text("从历史导入", fontSize = 12.sp) }
                        // Toggling multi-select goes through a shared helper that receives the
                        // selection too, so leaving the mode can also reset what was selected.
                        TextButton(onClick = { toggleMultiSelectMode(multiSelectMode, selectedEntryIds) }) { Text(if (multiSelectMode.value) "取消多选" else "多选", fontSize = 12.sp) }
                        if (multiSelectMode.value) {
                            TextButton(onClick = SelectAllEntriesAction(libraryEpisode, multiSelectMode, selectedEntryIds)) { Text("全选", fontSize = 12.sp) }
                            TextButton(onClick = LaunchDownloadAction(scope, libraryEpisode, selectedEntryIds, prefsManager, context, libraryMessage)) { Text("下载所选", fontSize = 12.sp) }
                        }
                    }
                }
                VideoEntriesList(libraryEpisode, prefsManager, context, scope, libraryMessage, selectedEntryIds, multiSelectMode, previewEntry, renamingEntry, movingEntry, pendingLibraryDelete).invoke(this)
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // The config list is read from preferences on each recomposition of the dialog. Picking one
    // saves it and sets currentApi, which re-keys the support, capability and estimate above; a
    // blank display name falls back to the config name.
    if (showModelPicker.value) {
        val configs = prefsManager.getMotionApiConfigs()
        AlertDialog(
            onDismissRequest = { showModelPicker.value = false },
            title = { Text("选择视频模型") },
            text = {
                LazyColumn {
                    configs.forEach { config ->
                        item {
                            TextButton(onClick = {
                                prefsManager.saveCurrentMotionApiId(config.id)
                                currentApi.value = config
                                showModelPicker.value = false
                            }) { Text(userFacingVideoModelName(config).ifBlank { config.name }) }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showModelPicker.value = false }) { Text("关闭") } }
        )
    }
    // Only completed history videos with a result path are offered as generated references, titled
    // by the shot or else the project. Picked URIs are appended to the references without
    // duplicates.
    QuickVideoComposerDialogs(
        usesBuiltInInputModes, api?.builtInVideoSupportsReferenceImages == true, api?.builtInVideoSupportsReferenceVideos == true,
        api?.builtInVideoSupportsReferenceAudios == true, api?.builtInVideoMaxReferenceImages ?: 0, api?.builtInVideoMaxReferenceVideos ?: 0,
        ratioOptions, resolutionOptions, builtInDurations, h3Mode, promptValue, referenceUris, universalImageUris, universalVideoUris,
        universalAudioUris, universalUploadOrder, showUniversalImageSourceChoice, showUniversalVideoSourceChoice, showReferenceSourceChoice,
        firstFrameUri, lastFrameUri, pendingFrameSlot, showFrameSourceChoice, showPromptClearConfirm, showInstructionPreview,
        showFullscreenPrompt, fullscreenPromptValue, previewReferenceUri, previewFrameSlot, previewMediaUri,
        historyEntries.filter { it.shot.status == "completed" && it.shot.resultVideoPath.isNotBlank() }
            .map { GeneratedVideoReferenceEntry(it.shot.id, it.shot.resultVideoPath, it.shot.title.ifBlank { it.projectTitle }, it.shot.visualPrompt, it.shot.createdAt) }
    ) { uris -> referenceUris.value = (referenceUris.value + uris).distinct() }
    // Dismissing and cancelling share one clear action, so the only way to delete is the confirm
    // button.
    pendingDeleteHistory.value?.let { entry ->
        AlertDialog(
            onDismissRequest = QuickVideoClearPendingDelete(pendingDeleteHistory),
            title = { Text("删除视频") },
            text = { Text("删除后不可恢复，确定删除这条生成记录吗？") },
            confirmButton = {
                TextButton(onClick = QuickVideoDeleteAction(entry, prefsManager, repository, onWorkspaceChanged, context, runningQuickBatchIds, playingShot, pendingDeleteHistory)) {
                    Text("确定删除")
                }
            },
            dismissButton = { TextButton(onClick = QuickVideoClearPendingDelete(pendingDeleteHistory)) { Text("取消") } }
        )
    }
    // A retry asks first; confirming resubmits the entry with its stored parameters and tracks the
    // new batch in the running set and task log.
    pendingResubmitHistory.value?.let { entry ->
        AlertDialog(
            onDismissRequest = ClearPendingResubmitAction(pendingResubmitHistory),
            title = { Text("重新提交") },
            text = { Text("按原参数重新提交这条生成记录？") },
            confirmButton = { TextButton(onClick = ResubmitQuickVideoAction(entry, pendingResubmitHistory, repository, context, runningQuickBatchIds, taskLog)) { Text("确定") } },
            dismissButton = { TextButton(onClick = ClearPendingResubmitAction(pendingResubmitHistory)) { Text("取消") } }
        )
    }
    pendingEditHistory.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { if (!isRestoringHistory.value) pendingEditHistory.value = null },
            title = { Text("编辑") },
            text = { Text(historyRestoreProgress.value.ifBlank { "恢复这条记录的提示词、参数和参考素材到编辑区，覆盖当前内容？" }) },
            confirmButton = {
                TextButton(
                    onClick = QuickVideoRestoreLauncher(
                        // The submit checks the model's reference types again; here every type may come back.
                        scope, entry, isRestoringHistory, historyRestoreProgress, prefsManager, snackbar, true, true, true, context,
                        ratioOptions, resolutionOptions, isBuiltInVideo, builtInDurations, capability?.inputModes.orEmpty(), currentApi,
                        repository, promptValue, ratio, resolution, durationMode, duration, audioMode, referenceUris, universalImageUris,
                        universalVideoUris, universalAudioUris, universalUploadOrder, h3Mode, firstFrameUri, lastFrameUri,
                        showVideoHistory, pendingEditHistory
                    ),
                    enabled = !isRestoringHistory.value
                ) { Text("恢复") }
            },
            dismissButton = { TextButton(onClick = ClearPendingEditAction(pendingEditHistory), enabled = !isRestoringHistory.value) { Text("取消") } }
        )
    }
    trimSourceUri.value?.let { source ->
        VideoTrimDialog(source, onDismiss = { trimSourceUri.value = null }) { trimmed ->
            referenceUris.value = referenceUris.value.map { if (it == source) trimmed else it }
            universalVideoUris.value = universalVideoUris.value.map { if (it == source) trimmed else it }
            trimSourceUri.value = null
        }
    }
    pendingRenameHistory.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { pendingRenameHistory.value = null },
            title = { Text("重命名") },
            text = { OutlinedTextField(value = renameDraft.value, onValueChange = { renameDraft.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    val name = renameDraft.value.trim()
                    if (name.isNotBlank()) {
                        // A blank or whitespace-only name changes nothing, but the dialog still
                        // closes. The local title is updated first and the workspace state
                        // replaced with the result.
                        onWorkspaceChanged(repository.updateShot(entry.projectId, entry.episodeId, entry.shot.id) { it.copy(title = name) })
                        // Only shots backed by a server task are renamed remotely; that call runs
                        // in the screen's scope and its result is not checked.
                        if (UnifiedAppApi.isTask(entry.shot.taskId)) {
                            scope.launch { UnifiedAppApi.renameTask(prefsManager, entry.shot.taskId, name) }
                        }
                    }
                    pendingRenameHistory.value = null
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { pendingRenameHistory.value = null }) { Text("取消") } }
        )
    }
    // The pair is destructured into the id and the flag telling series from video entry, and both
    // are handed to the delete action.
    pendingLibraryDelete.value?.let { (id, isSeries) ->
        AlertDialog(
            onDismissRequest = { pendingLibraryDelete.value = null },
            title = { Text("删除") },
            text = { Text("删除后不可恢复，确定删除吗？") },
            confirmButton = {
                TextButton(onClick = deleteVideoClick(scope, pendingLibraryDelete, isSeries, prefsManager, id, videoLibrary, librarySeriesId, libraryEpisodeId, libraryMessage)) { Text("确定删除") }
            },
            dismissButton = { TextButton(onClick = { pendingLibraryDelete.value = null }) { Text("取消") } }
        )
    }
    addToLibraryEntry.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { addToLibraryEntry.value = null },
            title = { Text("加入视频库") },
            text = {
                Column {
                    // The target line shows "series / episode" for whatever is selected, and a
                    // fallback prompt when neither is selected.
                    Text(listOfNotNull(librarySeries?.name, libraryEpisode?.name).joinToString(" / ").ifBlank { "请先新建短剧和集数" }, fontSize = 12.sp)
                    // The series and episode menus pick where the video goes (the library's own selection).
                    Row {
                        Box {
                            TextButton(onClick = AddToVideoLibraryShowSeriesMenu(showLibrarySeriesMenu)) { Text("选择短剧", fontSize = 12.sp) }
                            DropdownMenu(expanded = showLibrarySeriesMenu.value, onDismissRequest = AddToVideoLibraryHideSeriesMenu(showLibrarySeriesMenu), content = { AddToVideoLibrarySeriesMenuItems(videoLibrary.value?.series.orEmpty(), librarySeriesId, libraryEpisodeId, showLibrarySeriesMenu, libraryAddError).invoke(this) })
                        }
                        Box {
                            TextButton(onClick = OpenEpisodeMenu(showLibraryEpisodeMenu)) { Text("选择集数", fontSize = 12.sp) }
                            DropdownMenu(expanded = showLibraryEpisodeMenu.value, onDismissRequest = CloseEpisodeMenu(showLibraryEpisodeMenu), content = { EpisodeMenuItems(librarySeries, libraryEpisodeId, showLibraryEpisodeMenu, libraryAddError).invoke(this) })
                        }
                    }
                    Text(libraryVideoName.value, fontSize = 12.sp)
                    if (libraryAddError.value.isNotBlank()) Text(libraryAddError.value, color = accentRed, fontSize = 11.sp)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = AddToVideoLibrarySubmit(librarySeries, libraryEpisode, scope, libraryVideoName, libraryAdding, libraryAddError, entry, prefsManager) { seriesName, episodeName ->
                        addToLibraryEntry.value = null
                        // After a successful add the dialog closes, a message names the target
                        // series and episode, and the library is fetched again so the new video
                        // appears.
                        libraryMessage.value = "已加入 $seriesName / $episodeName"
                        refreshVideoLibraryDialog(scope, prefsManager, videoLibrary, librarySeriesId, libraryEpisodeId, libraryMessage)
                    },
                    enabled = !libraryAdding.value,
                    content = { AddToVideoLibrarySubmitLabel(librarySeries != null && libraryEpisode != null, libraryAdding).invoke(this) }
                )
            },
            dismissButton = { TextButton(onClick = { addToLibraryEntry.value = null }) { Text("取消") } }
        )
    }
    renamingEntry.value?.let { entry ->
        val name = remember(entry) { mutableStateOf(entry.name) }
        AlertDialog(
            onDismissRequest = clearRenamingEntry(renamingEntry),
            title = { Text("重命名视频") },
            text = { OutlinedTextField(value = name.value, onValueChange = VideoLibraryNameChange(name), placeholder = { Text("视频名称") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = renameVideoEntryClick(scope, name, renamingEntry, prefsManager, entry, libraryMessage, videoLibrary, librarySeriesId, libraryEpisodeId)) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = clearRenamingEntry(renamingEntry)) { Text("取消") } }
        )
    }
    movingEntry.value?.let { entry ->
        VideoMoveDialog(videoLibrary.value, librarySeriesId.value, libraryEpisodeId.value, onDismiss = { movingEntry.value = null }) { series, episode ->
            movingEntry.value = null
            scope.launch { moveVideoEntry(prefsManager, entry, series, episode, libraryMessage, scope, videoLibrary, librarySeriesId, libraryEpisodeId) }
        }
    }
    previewEntry.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { previewEntry.value = null },
            title = { Text(entry.name) },
            text = { Text(entry.prompt.ifBlank { "无提示词" }, fontSize = 12.sp) },
            confirmButton = {
                // Reuse fills the prompt with the entry's prompt as the server returns it.
                TextButton(onClick = {
                    previewEntry.value = null
                    scope.launch {
                        // The preview closes first; on success the prompt is replaced by the
                        // server's prompt field, and optString yields an empty string when that
                        // field is missing, which clears the prompt. Failures appear in the
                        // library message.
                        UnifiedAppApi.reuseVideoEntry(prefsManager, entry.id)
                            .onSuccess { json ->
                                val prompt = json.optString("prompt")
                                promptValue.value = TextFieldValue(prompt, TextRange(prompt.length))
                            }
                            .onFailure { libraryMessage.value = it.message.orEmpty() }
                    }
                }) { Text("复用") }
            },
            dismissButton = { TextButton(onClick = { previewEntry.value = null }) { Text("关闭") } }
        )
    }
    // Importing needs both a series and an episode; if either selection disappears, the dialog is
    // no longer drawn.
    if (showImportTasks.value && librarySeries != null && libraryEpisode != null) {
        VideoHistoryAddDialog(prefsManager, onDismiss = { showImportTasks.value = false }) { tasks ->
            showImportTasks.value = false
            scope.launch { importTasksToLibrary(tasks, prefsManager, librarySeries, libraryEpisode, libraryMessage, scope, videoLibrary, librarySeriesId, libraryEpisodeId) }
        }
    }
    // The player loops and starts only once the file is prepared; dismissing the dialog clears
    // playingShot, which removes the view.
    playingShot.value?.let { shot ->
        Dialog(onDismissRequest = { playingShot.value = null }) {
            AndroidView(
                factory = { viewContext ->
                    VideoView(viewContext).apply {
                        setVideoPath(shot.resultVideoPath)
                        setOnPreparedListener { it.isLooping = true; start() }
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp)
            )
        }
    }
}
