/*
 * Shows the text-to-image screen and holds its form in remembered states: prompt, model config,
 * ratio, reference images, tasks and history. Submitting runs `submitCurrentTask`, which copies
 * the references on the IO dispatcher under a new task id. `startGenerationTask` then stores the
 * task in preferences and enqueues unique `ImageGenerationWorker` work carrying only that id.
 * While any task is queued or running, the screen rereads the tasks from preferences every second.
 * Retry goes through `ImageGenerationWorker.enqueueRecovery` under the same id, while regenerate
 * builds a new task with a fresh id. Each dialog is shown while its nullable or boolean state is
 * set.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import coil.compose.AsyncImage
import com.calsatec.data.AssetLibraryStore
import com.calsatec.data.ImageGenerationWorker
import com.calsatec.data.generatedImageDisplayName
import com.calsatec.data.PreferencesManager
import com.calsatec.model.GeneratedImage
import com.calsatec.model.ImageGenerationTask
import com.calsatec.model.ImageGenerationTaskStatus
import com.calsatec.ui.components.CloseGeneratedPickerAction
import com.calsatec.ui.components.GeneratedImageHistoryPickerDialog
import com.calsatec.ui.components.ImageSourceChoiceDialog
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.TextSecondary
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The ratio chips, in display order; the chosen string is copied as-is into each task's `ratio`,
 * and "1:1" is the starting choice.
 */
private val imageRatios = listOf("1:1", "3:4", "4:3", "9:16", "16:9")

/**
 * Section 0 of the image tab: the prompt and its settings (service and model, ratio), the
 * generation tasks with their progress and logs, and the image history, whose images open in the
 * fullscreen viewer. Tasks run in ImageGenerationWorker.
 */
@Composable
fun TextToImageScreen(
    prefsManager: PreferencesManager,
    incomingPrompt: String = "",
    onIncomingPromptConsumed: () -> Unit = {},
    clearTrigger: Int = 0,
    onImageViewerFullscreenChanged: (Boolean) -> Unit = {},
    onOpenImageFullscreen: (FullscreenImageViewerRequest) -> Unit = {},
    showFullscreenImageViewer: Boolean = true
) {
    // Used for the content resolver and the app's files directory when references are copied and
    // images are saved.
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the screen leaves composition, including any
    // reference copy or submission still in flight.
    val scope = rememberCoroutineScope()
    // Taken when first used, not during composition.
    val workManager = remember { lazy { WorkManager.getInstance(context.applicationContext) } }
    // The prompt that submission reads; `promptFieldValue` is the field's copy with a cursor, and
    // the effect further down keeps the two in step.
    val positivePrompt = remember { mutableStateOf("") }
    // The prompt field's value with its cursor; typing '@' opens the reference mention menu.
    val promptFieldValue = remember { mutableStateOf(TextFieldValue("")) }
    // Controls whether the mention `DropdownMenu` anchored under the prompt field is open.
    val showReferenceMentions = remember { mutableStateOf(false) }
    // Trimmed into each new task, and emptied when `clearTrigger` fires.
    val negativePrompt = remember { mutableStateOf("") }
    // Read again whenever the configs are stored, as the sign-in sync does after the tab opens.
    val apiConfigsVersion = remember { mutableStateOf(0) }
    // Keyed on `prefsManager`, so a new manager registers a new listener; the returned
    // `PrefsListenerDisposable` is what the effect disposes.
    DisposableEffect(prefsManager) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "api_configs" || key == "api_configs_secure") apiConfigsVersion.value += 1
        }
        prefsManager.prefs.registerOnSharedPreferenceChangeListener(listener)
        PrefsListenerDisposable(prefsManager, listener)
    }
    // Keyed on the version counter, so configs are read from preferences once per change rather
    // than on every recomposition.
    val imageConfigs = remember(apiConfigsVersion.value) { prefsManager.getImageApiConfigs() }
    // Prefers the stored current image API id and falls back to the first config; it is null when
    // there are no configs.
    val initialConfig = imageConfigs.firstOrNull { it.id == prefsManager.getCurrentImageApiId() } ?: imageConfigs.firstOrNull()
    // Keyed on the initial config's id, so the choice resets only when that id changes. Because a
    // chip tap also saves its id as current, a reload after a tap resolves to the same config.
    val selectedApiId = remember(initialConfig?.id) { mutableStateOf(initialConfig?.id.orEmpty()) }
    val selectedApiModel = remember(initialConfig?.id) { mutableStateOf(initialConfig?.selectedModel.orEmpty()) }
    // Quality and resolution start as null and reach the task as empty strings through `orEmpty`.
    val selectedRatio = remember { mutableStateOf("1:1") }
    val selectedQuality = remember { mutableStateOf<String?>(null) }
    val selectedResolution = remember { mutableStateOf<String?>(null) }
    // References are kept as `Uri`s; their display names live in the next map, keyed by
    // `uri.toString()`.
    val referenceImageUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val referenceImageNames = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Read once when the screen is composed; afterwards the polling loop and the task actions
    // replace this list.
    val generationTasks = remember { mutableStateOf(prefsManager.getImageGenerationTasks()) }
    // Starts with at most the 120 most recent entries of the stored history.
    val generatedImages = remember { mutableStateOf(prefsManager.generatedImages.take(120)) }
    val hasUnreadHistory = remember { mutableStateOf(false) }
    // Picks the task whose log is shown at the end of the list; submit, retry and regenerate set
    // it to their task.
    val selectedGenerationTaskId = remember { mutableStateOf<String?>(null) }
    val taskPanelExpanded = remember { mutableStateOf(true) }
    val logState = rememberLazyListState()
    // While true, the generate button is disabled and reads 正在提交; it is reset when the task is
    // started or when copying its references fails.
    val isPreparingTask = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val renameError = remember { mutableStateOf("") }
    val showDuplicateTaskConfirm = remember { mutableStateOf(false) }
    // This and the similar nullable states below each show their dialog while non-null and hide it
    // when set back to null.
    val renameHistoryImage = remember { mutableStateOf<GeneratedImage?>(null) }
    val interruptedRetryTask = remember { mutableStateOf<ImageGenerationTask?>(null) }
    val regenerateConfirmTask = remember { mutableStateOf<ImageGenerationTask?>(null) }
    val showHistory = remember { mutableStateOf(false) }
    val historyFocusImageId = remember { mutableStateOf("") }
    val fullscreenImage = remember { mutableStateOf<GeneratedImage?>(null) }
    val addToLibraryImage = remember { mutableStateOf<GeneratedImage?>(null) }
    val showImageSourceChoice = remember { mutableStateOf(false) }
    val showGeneratedPicker = remember { mutableStateOf(false) }
    // A history image's 编辑 asks before its task's prompt, settings and references replace the editor's.
    val editConfirmTask = remember { mutableStateOf<ImageGenerationTask?>(null) }
    // While a restore runs, the edit dialog cannot be dismissed, and its progress text replaces
    // the question.
    val isRestoringHistory = remember { mutableStateOf(false) }
    val historyRestoreProgress = remember { mutableStateOf("") }
    // Picked reference images are copied into the drafts first (commitReferenceImagePicks).
    val referencePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) {
            // The copy runs in a coroutine rather than in the picker callback itself.
            scope.launch {
                // Receives the current list and both states, so the new picks are added to what
                // was already chosen.
                commitReferenceImagePicks(uris, prefsManager, context, referenceImageUris.value, referenceImageNames, referenceImageUris)
            }
        }
    }
    // Filled with the image's `resultName` when a rename opens, so the field starts with the
    // current name.
    val renameText = remember { mutableStateOf("") }

    // A prompt handed over from chat or from image-to-prompt replaces the current one.
    LaunchedEffect(incomingPrompt) {
        // A blank prompt is ignored and not reported as consumed. Once the caller clears its
        // value, the same prompt handed over again changes the key and runs this effect again.
        if (incomingPrompt.isNotBlank()) {
            positivePrompt.value = incomingPrompt
            onIncomingPromptConsumed()
        }
    }
    // A prompt set from elsewhere (handed over, cleared, restored) reaches the field.
    LaunchedEffect(positivePrompt.value) {
        // Typing has already made the two equal, so the cursor is left alone. A prompt set from
        // elsewhere, for example "cat", replaces the field with the cursor at the end,
        // `TextRange(3)`.
        if (promptFieldValue.value.text != positivePrompt.value) {
            promptFieldValue.value = TextFieldValue(positivePrompt.value, TextRange(positivePrompt.value.length))
        }
    }
    LaunchedEffect(clearTrigger) {
        // The effect also runs on first composition, when the trigger is still 0; only a positive
        // value clears the drafts, the negative prompt and the error.
        if (clearTrigger > 0) {
            ClearReferenceDrafts(prefsManager, positivePrompt, referenceImageUris, referenceImageNames)()
            negativePrompt.value = ""
            errorMessage.value = null
        }
    }
    // Runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        loadGenerationHistory(prefsManager, generatedImages, hasUnreadHistory)
    }
    // Tasks are reread every second while one is queued or running; the worker writes them.
    val hasActiveTasks = generationTasks.value.any {
        it.status == ImageGenerationTaskStatus.QUEUED || it.status == ImageGenerationTaskStatus.RUNNING
    }
    // The loop condition is a captured value, so the loop ends when a reread turns every task
    // terminal: `hasActiveTasks` becomes false, and the new key cancels this effect.
    LaunchedEffect(hasActiveTasks) {
        while (hasActiveTasks) {
            delay(1_000L)
            // Preferences are read on the IO dispatcher so the main thread is not blocked every
            // second.
            val tasks = withContext(Dispatchers.IO) { prefsManager.getImageGenerationTasks() }
            // Assigning only on a change avoids a recomposition and a history refresh every second
            // while nothing moves.
            if (tasks != generationTasks.value) {
                generationTasks.value = tasks
                refreshHistory(prefsManager, generatedImages, generatedImages, hasUnreadHistory, hasUnreadHistory)
            }
        }
    }

    // Passes an empty `referenceError` so that check passes, and `allowDuplicate = false` so a
    // matching running task opens the confirmation instead of submitting.
    val submit = {
        submitCurrentTask(
            referenceError = "",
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
            workManager = workManager.value,
            selectedGenerationTaskId = selectedGenerationTaskId,
            taskPanelExpanded = taskPanelExpanded,
            allowDuplicate = false
        )
    }

    // The confirm button runs `SubmitCurrentTaskAction` with the same form states and the flag
    // that closes this dialog.
    if (showDuplicateTaskConfirm.value) {
        ConfirmTaskDialog(
            "重复任务", "相同的提示词和模型正在生成，确定再提交一次吗？", "继续提交",
            onConfirm = SubmitCurrentTaskAction(
                showDuplicateTaskConfirm, "", prefsManager, scope, isPreparingTask, positivePrompt, errorMessage,
                selectedApiId, selectedApiModel, referenceImageUris, selectedRatio, generationTasks, negativePrompt,
                selectedQuality, selectedResolution, context, referenceImageNames, generatedImages, workManager.value,
                selectedGenerationTaskId, taskPanelExpanded
            ),
            onDismiss = { showDuplicateTaskConfirm.value = false }
        )
    }
    // Opened by a task row's 重试; the action receives this state so it can close the dialog.
    interruptedRetryTask.value?.let { task ->
        ConfirmTaskDialog(
            "重试任务", "将按原参数重新提交或继续查询这个任务。", "确定重试",
            onConfirm = RetryInterruptedTask(
                task, interruptedRetryTask, prefsManager, scope, isPreparingTask, errorMessage, context,
                workManager.value, generationTasks, selectedGenerationTaskId, taskPanelExpanded
            ),
            onDismiss = { interruptedRetryTask.value = null }
        )
    }
    // Opened by a task row's 重新生成; the new task copies the old task's references under its own id.
    regenerateConfirmTask.value?.let { task ->
        ConfirmTaskDialog(
            "重新生成", "将以相同的提示词、参数和参考图创建一个新任务。", "确定生成",
            onConfirm = RegenerateTaskAction(
                task, regenerateConfirmTask, prefsManager, scope, isPreparingTask, errorMessage, context,
                workManager.value, generationTasks, selectedGenerationTaskId, taskPanelExpanded
            ),
            onDismiss = { regenerateConfirmTask.value = null }
        )
    }
    // Opened from a history image's add-to-library action; each category is one button.
    addToLibraryImage.value?.let { image ->
        // Adds the image to a category of the asset library.
        AlertDialog(
            onDismissRequest = { addToLibraryImage.value = null },
            title = { Text("加入素材库") },
            text = {
                Column {
                    // The `remember` loads the library's categories once while this dialog stays
                    // open, not on each recomposition.
                    remember { AssetLibraryStore.load(context).categories }.forEach { category ->
                        TextButton(onClick = {
                            addToLibraryImage.value = null
                            scope.launch(Dispatchers.IO) {
                                // An image without a local path is skipped without any message;
                                // otherwise the import runs on the IO dispatcher after the dialog
                                // has closed.
                                image.localPath?.let { path ->
                                    AssetLibraryStore.importFromPath(context, path, category, generatedImageDisplayName(image), image.serverTaskId)
                                }
                            }
                        }) { Text(category) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { addToLibraryImage.value = null }) { Text("取消") } }
        )
    }
    if (showImageSourceChoice.value) {
        ImageSourceChoiceDialog(
            onDismiss = { showImageSourceChoice.value = false },
            onPhone = {
                showImageSourceChoice.value = false
                referencePicker.launch("image/*")
            },
            onGeneratedHistory = {
                showImageSourceChoice.value = false
                showGeneratedPicker.value = true
            }
        )
    }
    if (showGeneratedPicker.value) {
        // The chosen images join the reference images.
        GeneratedImageHistoryPickerDialog(
            images = generatedImages.value,
            multiSelect = true,
            onDismiss = CloseGeneratedPickerAction(showGeneratedPicker),
            onSelected = { selected ->
                showGeneratedPicker.value = false
                scope.launch {
                    // Only selected images with a local path are turned into file `Uri`s; the
                    // others are dropped from the new references.
                    SaveGeneratedImageDrafts(
                        selected, prefsManager, context, referenceImageUris.value,
                        selected.mapNotNull { image -> image.localPath?.let { Uri.fromFile(File(it)) } }, referenceImageNames, referenceImageUris
                    )()
                }
            }
        )
    }
    // Both buttons are disabled while a restore runs, so the restore cannot be started twice or
    // left behind.
    editConfirmTask.value?.let { task ->
        AlertDialog(
            onDismissRequest = { if (!isRestoringHistory.value) editConfirmTask.value = null },
            title = { Text("编辑") },
            text = { Text(historyRestoreProgress.value.ifBlank { "恢复这张图片的提示词、参数和参考图到编辑区，覆盖当前内容？" }) },
            confirmButton = {
                TextButton(
                    onClick = RestoreTaskReferencesAction(
                        scope, task, prefsManager, context, isRestoringHistory, historyRestoreProgress, generatedImages,
                        selectedRatio, selectedResolution, selectedQuality, positivePrompt, referenceImageUris,
                        referenceImageNames, editConfirmTask
                    ),
                    enabled = !isRestoringHistory.value
                ) { Text("恢复") }
            },
            dismissButton = { TextButton(onClick = ClearEditConfirmTaskAction(editConfirmTask), enabled = !isRestoringHistory.value) { Text("取消") } }
        )
    }
    // Renaming edits `renameText` and leaves the image untouched until 保存 runs the action.
    renameHistoryImage.value?.let { image ->
        AlertDialog(
            onDismissRequest = { renameHistoryImage.value = null },
            title = { Text("重命名") },
            text = { OutlinedTextField(value = renameText.value, onValueChange = { renameText.value = it }, placeholder = { Text("图片名称") }) },
            confirmButton = {
                TextButton(onClick = RenameHistoryImageAction(
                    prefsManager, image, scope, renameText, generatedImages, renameError, renameHistoryImage
                )) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { renameHistoryImage.value = null }) { Text("取消") } }
        )
    }

    // The whole screen is one lazy list: prompt, settings, references, submit, tasks, history and
    // then the selected task's log.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            // The `Box` anchors the mention menu to the prompt field.
            Box {
                OutlinedTextField(
                    value = promptFieldValue.value,
                    onValueChange = PromptChangeHandler(
                        { positivePrompt.value = it }, referenceImageUris.value, promptFieldValue, showReferenceMentions
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("描述你想生成的图片") },
                    visualTransformation = remember { ImageReferenceVisualTransformation(Purple700) },
                    minLines = 3
                )
                // Offers the current references for insertion into the prompt; the menu content
                // receives both prompt states so it can write the mention into the field.
                DropdownMenu(expanded = showReferenceMentions.value, onDismissRequest = { showReferenceMentions.value = false }) {
                    PromptMentionMenuContent(
                        referenceImageUris.value, promptFieldValue, { positivePrompt.value = it }, showReferenceMentions,
                        context, generatedImages.value, referenceImageNames.value
                    )
                }
            }
        }
        item {
            // The message stands above the rows, which are still emitted even when there are no
            // configs.
            if (imageConfigs.isEmpty()) {
                Text("还没有可用的图片模型", color = TextSecondary, fontSize = 12.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the first four configs get a chip. A tap selects the config with its own
                // model and stores it as the current image API id, which `initialConfig` reads on
                // the next reload.
                imageConfigs.take(4).forEach { config ->
                    FilterChip(
                        selected = config.id == selectedApiId.value,
                        onClick = {
                            selectedApiId.value = config.id
                            selectedApiModel.value = config.selectedModel
                            prefsManager.saveCurrentImageApiId(config.id)
                        },
                        label = { Text(config.name.ifBlank { config.selectedModel }, fontSize = 12.sp) }
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A tap selects one ratio at a time; there is no way to deselect.
                imageRatios.forEach { ratio ->
                    FilterChip(
                        selected = ratio == selectedRatio.value,
                        onClick = { selectedRatio.value = ratio },
                        label = { Text(ratio, fontSize = 12.sp) }
                    )
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Opens the source choice rather than the phone picker directly.
                TextButton(onClick = { showImageSourceChoice.value = true }) { Text("添加参考图", fontSize = 12.sp) }
                Text("${referenceImageUris.value.size} 张参考图", color = TextSecondary, fontSize = 11.sp)
            }
            // One row per reference, in insertion order; a blank or missing name is shown as
            // 未命名素材.
            referenceImageUris.value.forEach { uri ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        referenceImageNames.value[uri.toString()].orEmpty().ifBlank { "未命名素材" },
                        modifier = Modifier.weight(1f),
                        fontSize = 12.sp,
                        maxLines = 1
                    )
                    // Removes the reference and its name, then saves both drafts. `mapNotNull {
                    // it.path }` keeps only `Uri`s with a path component.
                    TextButton(onClick = {
                        referenceImageUris.value = referenceImageUris.value - uri
                        referenceImageNames.value = referenceImageNames.value - uri.toString()
                        prefsManager.saveImageReferenceDraftPaths(referenceImageUris.value.mapNotNull { it.path })
                        prefsManager.saveImageReferenceDraftNames(referenceImageNames.value)
                    }) { Text("移除", fontSize = 11.sp) }
                }
            }
        }
        item {
            // Disabled while a task's references are still being copied.
            Button(
                onClick = submit,
                enabled = !isPreparingTask.value,
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (isPreparingTask.value) "正在提交" else "生成图片") }
            // Shows validation and copy errors from submit, retry and regenerate.
            errorMessage.value?.let { Text(it, color = androidx.compose.ui.graphics.Color(0xFFFF6B6B), fontSize = 12.sp) }
        }
        if (generationTasks.value.isNotEmpty()) {
            item { Text("生成任务", fontSize = 14.sp) }
        }
        // Shows only the first 20 tasks. The "task-" prefix keeps these keys apart from the
        // "task-log" item.
        items(generationTasks.value.take(20), key = { "task-" + it.id }) { task ->
            ImageTaskRow(
                task = task,
                onRetry = { interruptedRetryTask.value = task },
                // The task is marked cancelled before its work stops, so the worker keeps that status.
                onStop = {
                    prefsManager.updateImageGenerationTask(task.id, CancelledTaskCopier)
                    workManager.value.cancelUniqueWork(ImageGenerationWorker.uniqueWorkName(task.id))
                    generationTasks.value = prefsManager.getImageGenerationTasks()
                },
                onDelete = {
                    workManager.value.cancelUniqueWork(ImageGenerationWorker.uniqueWorkName(task.id))
                    prefsManager.deleteImageGenerationTask(task.id)
                    cleanUpTaskReferenceFiles(context, task.id)
                    generationTasks.value = prefsManager.getImageGenerationTasks()
                },
                onRegenerate = { regenerateConfirmTask.value = task }
            )
        }
        if (generatedImages.value.isNotEmpty()) {
            item { Text("生成记录", fontSize = 14.sp) }
        }
        // `HistoryDrawerImagesLambda` builds the history items, which are then emitted into this
        // list's scope.
        HistoryDrawerImagesLambda(
            images = generatedImages.value,
            onImageClick = OpenHistoryImage(
                historyFocusImageId, showHistory,
                { request ->
                    onImageViewerFullscreenChanged(true)
                    // `copy` keeps the rest of the request and wraps its dismiss, so the original
                    // dismiss runs first and then the fullscreen flag is cleared.
                    onOpenImageFullscreen(request.copy(onDismiss = {
                        request.onDismiss?.invoke()
                        onImageViewerFullscreenChanged(false)
                    }))
                },
                generatedImages, prefsManager, scope, context, fullscreenImage
            ),
            onEdit = EditImageRequest(historyRestoreProgress, editConfirmTask),
            onRename = { image ->
                renameText.value = image.resultName
                renameHistoryImage.value = image
            },
            onAddToLibrary = { image -> addToLibraryImage.value = image }
        ).invoke(this)
        // The log of the task last submitted or retried, at the end of the list.
        generationTasks.value.firstOrNull { it.id == selectedGenerationTaskId.value }?.let { selectedTask ->
            item(key = "task-log") {
                // The panel collapses with an animation when `taskPanelExpanded` turns false, and
                // the log item stays in the list.
                AnimatedVisibility(taskPanelExpanded.value) { DebugLogPanel(selectedTask, selectedTask.logs, logState).run { invoke() } }
            }
        }
    }
}

/**
 * One task row: model and status, a one-line prompt, progress for unfinished tasks, any message or
 * error, and buttons that depend on the status.
 */
@Composable
private fun ImageTaskRow(
    task: ImageGenerationTask,
    onRetry: () -> Unit,
    onStop: () -> Unit,
    onDelete: () -> Unit,
    onRegenerate: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // A `when` used as a value must cover every enum constant, so a new status will not
        // compile until it is given a label here.
        val statusLabel = when (task.status) {
            ImageGenerationTaskStatus.QUEUED -> "排队中"
            ImageGenerationTaskStatus.RUNNING -> "生成中"
            ImageGenerationTaskStatus.INTERRUPTED -> "已中断"
            ImageGenerationTaskStatus.COMPLETED -> "已完成"
            ImageGenerationTaskStatus.FAILED -> "失败"
            ImageGenerationTaskStatus.CANCELLED -> "已取消"
        }
        Text("${task.displayModelLabel()} · $statusLabel", fontSize = 13.sp)
        Text(task.prompt, color = TextSecondary, fontSize = 11.sp, maxLines = 1)
        // Unfinished tasks show determinate progress read from `task.progress`.
        if (!task.isTerminal) {
            LinearProgressIndicator(progress = { task.progress }, modifier = Modifier.fillMaxWidth())
        }
        task.message.takeIf { it.isNotBlank() }?.let { Text(it, color = TextSecondary, fontSize = 11.sp) }
        task.error.takeIf { it.isNotBlank() }?.let { Text(it, color = androidx.compose.ui.graphics.Color(0xFFFF6B6B), fontSize = 11.sp) }
        Row {
            // 重试 is offered only for interrupted or failed tasks.
            if (task.status == ImageGenerationTaskStatus.INTERRUPTED || task.status == ImageGenerationTaskStatus.FAILED) {
                TextButton(onClick = onRetry) { Text("重试", fontSize = 11.sp) }
            }
            // 停止 is offered only while a task is queued or running.
            if (task.status == ImageGenerationTaskStatus.QUEUED || task.status == ImageGenerationTaskStatus.RUNNING) {
                TextButton(onClick = onStop) { Text("停止", fontSize = 11.sp) }
            }
            // 重新生成 is offered for finished tasks and for interrupted ones.
            if (task.isTerminal || task.status == ImageGenerationTaskStatus.INTERRUPTED) {
                TextButton(onClick = onRegenerate) { Text("重新生成", fontSize = 11.sp) }
            }
            // Delete is offered for every status; the screen's handler cancels the work before
            // removing the task.
            TextButton(onClick = onDelete) { Text("删除", fontSize = 11.sp) }
        }
    }
}

/**
 * Stores a new task from the form and enqueues ImageGenerationWorker for it. Reference images are
 * copied under files/image_generation_tasks/<taskId>, where deleteTaskReferenceFiles removes them.
 * A task with the same prompt and model still running asks for confirmation first, unless
 * allowDuplicate is set.
 */
internal fun submitCurrentTask(
    referenceError: String,
    prefsManager: PreferencesManager,
    scope: CoroutineScope,
    isPreparingTask: MutableState<Boolean>,
    positivePrompt: MutableState<String>,
    errorMessage: MutableState<String?>,
    selectedApiId: MutableState<String>,
    selectedApiModel: MutableState<String>,
    referenceImageUris: MutableState<List<Uri>>,
    selectedRatio: MutableState<String>,
    generationTasks: MutableState<List<ImageGenerationTask>>,
    negativePrompt: MutableState<String>,
    selectedQuality: MutableState<String?>,
    selectedResolution: MutableState<String?>,
    showDuplicateTaskConfirm: MutableState<Boolean>,
    context: Context,
    referenceImageNames: MutableState<Map<String, String>>,
    generatedImages: MutableState<List<GeneratedImage>>,
    workManager: WorkManager,
    selectedGenerationTaskId: MutableState<String?>,
    taskPanelExpanded: MutableState<Boolean>,
    allowDuplicate: Boolean
) {
    // The trimmed prompt is used for the blank check, the duplicate check and the stored task, so
    // "  cat " is saved as "cat".
    val prompt = positivePrompt.value.trim()
    // A non-empty reference error is reported before any other check.
    if (referenceError.isNotBlank()) {
        errorMessage.value = referenceError
        return
    }
    if (prompt.isBlank()) {
        errorMessage.value = "请输入图片描述"
        return
    }
    // The config is read from preferences again, so a config removed since the last composition is
    // reported rather than used.
    val config = prefsManager.getImageApiConfigs().firstOrNull { it.id == selectedApiId.value }
    if (config == null) {
        errorMessage.value = "请先选择图片模型"
        return
    }
    // A blank model choice falls back to the config's own selected model.
    val modelName = selectedApiModel.value.ifBlank { config.selectedModel }
    // Only unfinished, non-interrupted tasks count as duplicates. A queued "cat" on the same
    // config and model opens the confirmation; the same prompt on another model submits directly.
    if (!allowDuplicate && generationTasks.value.any {
            !it.isTerminal && it.status != ImageGenerationTaskStatus.INTERRUPTED &&
                it.prompt == prompt && it.apiConfigId == config.id && it.modelName == modelName
        }) {
        showDuplicateTaskConfirm.value = true
        return
    }
    // The error is cleared and preparing is set before the launch, so the button is already
    // disabled while the references are copied.
    errorMessage.value = null
    isPreparingTask.value = true
    scope.launch {
        // The fresh id names both the task and its reference folder.
        val taskId = UUID.randomUUID().toString()
        // Copy failures are caught on the IO dispatcher and handled below, so an exception from
        // one unreadable image does not escape the coroutine.
        val references = withContext(Dispatchers.IO) {
            runCatching { copyReferencePaths(context, taskId, referenceImageUris.value) }
        }
        // On failure, preparing is reset and no task is stored or enqueued.
        val referencePaths = references.getOrElse {
            isPreparingTask.value = false
            errorMessage.value = "参考图片读取失败"
            return@launch
        }
        // Reference names are mapped in `referenceImageUris` order, one entry per reference, with
        // a blank entry where a reference has no name.
        val task = ImageGenerationTask(
            id = taskId,
            apiConfigId = config.id,
            modelName = modelName,
            modelLabel = config.name,
            prompt = prompt,
            originalPrompt = prompt,
            negativePrompt = negativePrompt.value.trim(),
            ratio = selectedRatio.value,
            resolution = selectedResolution.value.orEmpty(),
            quality = selectedQuality.value.orEmpty(),
            referenceImagePaths = referencePaths,
            referenceImageNames = referenceImageUris.value.map { referenceImageNames.value[it.toString()].orEmpty() },
            billingModelKey = config.billingModelKey,
            message = "等待生成"
        )
        startGenerationTask(prefsManager, workManager, task, generationTasks, selectedGenerationTaskId, taskPanelExpanded, isPreparingTask)
    }
}

/** Stores a new task, enqueues ImageGenerationWorker for it and selects it in the task panel. */
private suspend fun startGenerationTask(
    prefsManager: PreferencesManager,
    workManager: WorkManager,
    task: ImageGenerationTask,
    generationTasks: MutableState<List<ImageGenerationTask>>,
    selectedGenerationTaskId: MutableState<String?>,
    taskPanelExpanded: MutableState<Boolean>,
    isPreparingTask: MutableState<Boolean>
) {
    // The work request carries only the task id, so the task is stored before the work is
    // enqueued.
    withContext(Dispatchers.IO) { prefsManager.upsertImageGenerationTask(task) }
    // The tag combines `TAG_PREFIX` with the task id, one tag per task.
    val request = OneTimeWorkRequestBuilder<ImageGenerationWorker>()
        .setInputData(workDataOf(ImageGenerationWorker.KEY_TASK_ID to task.id))
        .addTag(ImageGenerationWorker.TAG_PREFIX + task.id)
        .build()
    // With `KEEP`, a request is dropped while unique work under the same name is still unfinished;
    // a new UUID normally has none.
    workManager.enqueueUniqueWork(ImageGenerationWorker.uniqueWorkName(task.id), ExistingWorkPolicy.KEEP, request)
    // Rereading preferences puts the new queued task into the list, which makes `hasActiveTasks`
    // true and starts polling.
    generationTasks.value = prefsManager.getImageGenerationTasks()
    selectedGenerationTaskId.value = task.id
    taskPanelExpanded.value = true
    // Cleared last, after the task is stored, enqueued and selected.
    isPreparingTask.value = false
}

/**
 * Runs a failed or interrupted task again under its own id: a task with a remote id is polled
 * again, any other is submitted again (ImageGenerationWorker's recovery run).
 */
internal fun retryTask(
    prefsManager: PreferencesManager,
    scope: CoroutineScope,
    isPreparingTask: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    context: Context,
    workManager: WorkManager,
    generationTasks: MutableState<List<ImageGenerationTask>>,
    selectedGenerationTaskId: MutableState<String?>,
    taskPanelExpanded: MutableState<Boolean>,
    task: ImageGenerationTask
) {
    // Clears the screen's error, then resets the stored task's error and message, so the row no
    // longer shows the old failure.
    errorMessage.value = null
    prefsManager.updateImageGenerationTask(task.id) {
        it.copy(error = "", message = "正在恢复任务", updatedAt = System.currentTimeMillis())
    }
    // Reuses the task id, so no references are copied and `isPreparingTask` is left unchanged.
    ImageGenerationWorker.enqueueRecovery(context, task.id)
    // Rereading picks up the updated message; the task is then selected and its log panel opened.
    generationTasks.value = prefsManager.getImageGenerationTasks()
    selectedGenerationTaskId.value = task.id
    taskPanelExpanded.value = true
}

/**
 * Creates a new task with the prompt, settings and reference images of [task] (the references are
 * copied under the new task's id) and enqueues ImageGenerationWorker for it.
 */
internal fun regenerateTask(
    prefsManager: PreferencesManager,
    scope: CoroutineScope,
    isPreparingTask: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    context: Context,
    workManager: WorkManager,
    generationTasks: MutableState<List<ImageGenerationTask>>,
    selectedGenerationTaskId: MutableState<String?>,
    taskPanelExpanded: MutableState<Boolean>,
    task: ImageGenerationTask
) {
    // Preparing is set before the coroutine, so the generate button is disabled while the old
    // task's references are copied.
    errorMessage.value = null
    isPreparingTask.value = true
    scope.launch {
        val taskId = UUID.randomUUID().toString()
        // Any failure to copy the old task's references is reported as lost material, and no new
        // task is created.
        val references = withContext(Dispatchers.IO) { runCatching { taskReferencePaths(context, taskId, task) } }
        val referencePaths = references.getOrElse {
            isPreparingTask.value = false
            errorMessage.value = "原任务部分素材已丢失，请重新添加素材"
            return@launch
        }
        // `createdAt` and `updatedAt` both get the same current time; the status is left to the
        // constructor's default.
        val now = System.currentTimeMillis()
        val newTask = ImageGenerationTask(
            id = taskId,
            apiConfigId = task.apiConfigId,
            modelName = task.modelName,
            modelLabel = task.modelLabel,
            prompt = task.prompt,
            originalPrompt = task.originalPrompt,
            negativePrompt = task.negativePrompt,
            ratio = task.ratio,
            resolution = task.resolution,
            quality = task.quality,
            imageCount = task.imageCount,
            referenceImagePaths = referencePaths,
            referenceImageNames = task.referenceImageNames,
            billingModelKey = task.billingModelKey,
            message = "等待生成",
            createdAt = now,
            updatedAt = now
        )
        startGenerationTask(prefsManager, workManager, newTask, generationTasks, selectedGenerationTaskId, taskPanelExpanded, isPreparingTask)
    }
}

/** Copies the picked reference images under files/image_generation_tasks/<taskId> and returns their paths. */
internal fun copyReferenceImagesForTask(context: Context, taskId: String, uris: List<Uri>): List<String> {
    // Images are numbered by position and always named with .jpg, whatever their type, so three
    // `Uri`s give ref_0.jpg to ref_2.jpg.
    val directory = File(File(context.filesDir, "image_generation_tasks"), taskId).apply { mkdirs() }
    return uris.mapIndexed { index, uri ->
        val target = File(directory, "ref_$index.jpg")
        // `outputStream` truncates any existing file with the same name before writing.
        context.contentResolver.openInputStream(uri)?.use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        }
        target.absolutePath
    }
}

/**
 * Copies a task's reference images under files/image_generation_tasks/<taskId>, where
 * deleteTaskReferenceFiles removes them; a missing file fails the copy.
 */
fun copyTaskReferenceImagesForTask(context: Context, taskId: String, paths: List<String>): List<String> {
    // An empty list returns at once, without creating the task directory.
    if (paths.isEmpty()) return emptyList()
    val directory = File(File(context.filesDir, "image_generation_tasks"), taskId).apply { mkdirs() }
    return paths.mapIndexed { index, path ->
        val source = File(path)
        // `require` throws `IllegalArgumentException` at the first missing file, so no path list
        // is returned.
        require(source.isFile) { "missing reference $path" }
        // The source extension is kept, and a blank one becomes jpg; "/x/a.png" at index 1 becomes
        // ref_1.png.
        val target = File(directory, "ref_$index.${source.extension.ifBlank { "jpg" }}")
        // `overwrite = true` lets a second copy for the same task id replace earlier files instead
        // of failing.
        source.copyTo(target, overwrite = true).absolutePath
    }
}

/**
 * Opens [image] in the fullscreen viewer over the history. Closing the viewer opened from the
 * history shows the history again.
 */
internal fun openImageViewer(
    onRequestFullscreenViewer: (FullscreenImageViewerRequest) -> Unit,
    generatedImages: MutableState<List<GeneratedImage>>,
    prefsManager: PreferencesManager,
    scope: CoroutineScope,
    context: Context,
    showHistory: MutableState<Boolean>,
    historyFocusImageId: MutableState<String>,
    fullscreenImage: MutableState<GeneratedImage?>,
    image: GeneratedImage,
    fromHistory: Boolean
) {
    // The viewer gets the list as it stands now. An image not found in it gives -1, which
    // `coerceAtLeast` turns into index 0.
    val images = generatedImages.value
    // Set before the request and cleared in `onDismiss`.
    fullscreenImage.value = image
    onRequestFullscreenViewer(
        FullscreenImageViewerRequest(
            images = images,
            startIndex = images.indexOfFirst { it.id == image.id }.coerceAtLeast(0),
            onDeleteImage = { deleted ->
                prefsManager.deleteGeneratedImage(deleted.id).also { generatedImages.value = it }
            },
            onSaveImage = { saved -> scope.launch { saveImageInBackground(saved, context) } },
            onDismiss = {
                fullscreenImage.value = null
                if (fromHistory) showHistory.value = true
            },
            onCurrentImageChanged = { current -> historyFocusImageId.value = current.id }
        )
    )
}

/** A confirmation of a task action: the title, the message, a button that runs [onConfirm], and 取消. */
@Composable
private fun ConfirmTaskDialog(title: String, message: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // The dialog does not close itself on confirm; each caller passes the state that closes it
    // into its confirm action.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
