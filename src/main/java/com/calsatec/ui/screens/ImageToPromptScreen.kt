/*
 * Lets the user pick an image, a local video or a video link, start a background reverse-prompt
 * task through PreferencesManager, and see that task's status, result and charge. Picked files are
 * copied into app-private upload folders, and the task receives the copy's path rather than the
 * content Uri. Image and video modes each keep their own task id; the id of the mode on screen
 * keys a LaunchedEffect that re-reads the stored task list every 700 ms and copies the task into
 * shared result state until it reaches COMPLETED, FAILED or CANCELLED. Switching mode reloads that
 * shared state from the other mode's task, and the screen's local detach only forgets an id while
 * the task keeps running. A separate header composable keeps the chosen API and model, rebuilds
 * its model list when API preferences change and ticks an elapsed-time label; the helpers near the
 * end work on MutableState holders instead of local vars.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.calsatec.data.PreferencesManager
import com.calsatec.data.RemoteChatModels
import com.calsatec.model.ImageReverseTask
import com.calsatec.model.ImageReverseTaskStatus
import com.calsatec.ui.components.AppScreenHeader
import com.calsatec.ui.components.clearFocusOnBackgroundTap
import com.calsatec.ui.theme.ThemeState
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.darkBackground1
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.darkBackground3
import com.calsatec.ui.theme.inputBackground
import com.calsatec.ui.theme.inputBorder
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.purple800
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import com.calsatec.data.BillingDisplay
import com.calsatec.data.ImageReversePromptWorker
import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.window.Dialog
import com.calsatec.data.UserFacingGenerationLog
import com.calsatec.model.ApiConfig
import com.calsatec.model.SavedPromptTemplate
import com.calsatec.ui.theme.accentBlue
import com.calsatec.ui.theme.inputBg

/**
 * Screen body: onUsePrompt receives the current analysisResult when the apply button is pressed;
 * headerActions is rendered inside the AppScreenHeader actions slot and is ignored when showHeader
 * is false, because the header is then not composed at all.
 */
@Composable
fun ImageToPromptScreen(
    prefsManager: PreferencesManager,
    onUsePrompt: (String) -> Unit = {},
    showHeader: Boolean = true,
    headerActions: (@Composable () -> Unit)? = null,
) {
    // The Uri is held with plain remember and is lost when the activity is recreated, while the
    // copied path and mime type below use rememberSaveable and survive. The preview card keys on
    // this Uri; the start button keys on the path.
    var selectedImageUri by remember { mutableStateOf<Uri?>(null) }
    var selectedImagePath by rememberSaveable { mutableStateOf("") }
    var selectedImageMimeType by rememberSaveable { mutableStateOf("") }
    // Holds "image" or "video". Every branch in this file tests only for "video", so any other
    // value behaves as image mode.
    var inputMode by rememberSaveable { mutableStateOf("image") }
    var videoSourceUrl by rememberSaveable { mutableStateOf("") }
    var videoSourcePath by rememberSaveable { mutableStateOf("") }
    var videoSourceName by rememberSaveable { mutableStateOf("") }
    var videoThumbnailBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var videoThumbnailUrl by rememberSaveable { mutableStateOf("") }
    var videoThumbnailLoading by remember { mutableStateOf(false) }
    var statusMessage by remember { mutableStateOf("") }
    // Each mode keeps its own task id, so switching tabs does not lose track of a task that is
    // still running in the other mode.
    var imageReverseTaskId by rememberSaveable { mutableStateOf("") }
    var videoReverseTaskId by rememberSaveable { mutableStateOf("") }
    // Derived again on every recomposition from the mode and the two ids. It is a key of the
    // polling effect, so changing the mode or clearing the visible mode's id restarts or stops
    // polling.
    val reverseTaskId = when (inputMode) {
        "video" -> videoReverseTaskId
        else -> imageReverseTaskId
    }
    var customPrompt by rememberSaveable { mutableStateOf("") }
    var isAnalyzing by remember { mutableStateOf(false) }
    var analysisResult by remember { mutableStateOf("") }
    var billingSummary by remember { mutableStateOf("") }
    var showResult by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }
    // Read from preferences once per composition lifetime. After a save or delete it is reloaded
    // explicitly (see the dialog callbacks), because the screen does not observe preference
    // changes itself.
    var savedPrompts by remember {
        mutableStateOf(prefsManager.imageReversePromptTemplates)
    }
    var showSavePromptDialog by remember { mutableStateOf(false) }
    var showSavedPromptDialog by remember { mutableStateOf(false) }

    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val clipboardManager = LocalClipboardManager.current
    val coroutineScope = rememberCoroutineScope()
    // Paired with the focus effect below to scroll the custom prompt field back into view while it
    // has focus and its text grows.
    val customPromptBringIntoViewRequester = remember { BringIntoViewRequester() }
    var customPromptHasFocus by remember { mutableStateOf(false) }

    // Copies one stored task into the shared result state; null does nothing. showResult turns
    // true only for a non-blank result. With chargedCredits 0.5, inputTokens 1200 and outputTokens
    // 300, the billing line is the BillingDisplay amount followed by "· 1500 Token"; with zero
    // credits it is empty.
    fun applyReverseTaskToUi(task: ImageReverseTask?) {
        if (task == null) return
        analysisResult = task.result
        showResult = !task.result.isNullOrBlank()
        errorMessage = task.errorMessage
        billingSummary = if (task.chargedCredits > 0.0) {
            "${BillingDisplay.amount(task.chargedCredits)} · ${task.inputTokens + task.outputTokens} Token"
        } else ""
        isAnalyzing = task.status == ImageReverseTaskStatus.QUEUED ||
            task.status == ImageReverseTaskStatus.RUNNING
        // The task's own status message wins; a fixed fallback text for each status is used only
        // when that message is blank.
        statusMessage = when {
            task.statusMessage.isNotBlank() -> task.statusMessage
            task.status == ImageReverseTaskStatus.COMPLETED -> "反推完成"
            task.status == ImageReverseTaskStatus.FAILED -> "反推失败"
            task.status == ImageReverseTaskStatus.CANCELLED -> "反推已结束"
            task.status == ImageReverseTaskStatus.QUEUED -> "后台排队中"
            task.status == ImageReverseTaskStatus.RUNNING -> "后台反推中"
            else -> ""
        }
    }

    // Used after a tab switch. It first looks for the task whose id the mode remembers, and
    // otherwise takes the last queued or running task of that source type in list order. A
    // fallback task is only displayed: its id is not written back, so the polling effect does not
    // start for it.
    fun showModeTask(mode: String) {
        val task = when (mode) {
            "video" -> prefsManager.imageReverseTasks.lastOrNull { it.id == videoReverseTaskId }
                ?: prefsManager.imageReverseTasks.lastOrNull {
                    it.sourceType == "video" &&
                        (it.status == ImageReverseTaskStatus.QUEUED || it.status == ImageReverseTaskStatus.RUNNING)
                }
            else -> prefsManager.imageReverseTasks.lastOrNull { it.id == imageReverseTaskId }
                ?: prefsManager.imageReverseTasks.lastOrNull {
                    it.sourceType != "video" &&
                        (it.status == ImageReverseTaskStatus.QUEUED || it.status == ImageReverseTaskStatus.RUNNING)
                }
        }
        // With no task, every shared result field is cleared, so the previous mode's result,
        // charge and spinner do not stay on screen.
        if (task == null) {
            analysisResult = ""
            showResult = false
            billingSummary = ""
            errorMessage = ""
            statusMessage = ""
            isAnalyzing = false
        } else {
            applyReverseTaskToUi(task)
        }
    }

    // The running task keeps going in the background; the screen only stops following it.
    fun detachReverseTask(mode: String) {
        if (mode == "video") videoReverseTaskId = "" else imageReverseTaskId = ""
        // isAnalyzing and statusMessage belong to whichever mode is on screen, so they are reset
        // only when the detached mode is that mode. Clearing the visible mode's id also restarts
        // the polling effect with a blank id, which returns at once.
        if (inputMode == mode) {
            isAnalyzing = false
            statusMessage = ""
        }
    }

    // Clearing the path also triggers both thumbnail effects: the frame bitmap effect sees a blank
    // path, and the URL effect may start fetching a link thumbnail again.
    fun clearLocalVideo() {
        videoSourcePath = ""
        videoSourceName = ""
        videoThumbnailBitmap = null
    }

    // Runs once per entry into composition. The remote model refresh has its failures swallowed by
    // runCatching, so the restore steps below still run.
    LaunchedEffect(Unit) {
        runCatching { RemoteChatModels.refresh(prefsManager) }
        val tasks = prefsManager.imageReverseTasks
        // Takes the first queued or running task per source type, whereas showModeTask takes the
        // last match. Both ids are restored, so either tab resumes polling when it is selected.
        val imageTask = tasks.firstOrNull {
            it.sourceType != "video" &&
                (it.status == ImageReverseTaskStatus.QUEUED || it.status == ImageReverseTaskStatus.RUNNING)
        }
        val videoTask = tasks.firstOrNull {
            it.sourceType == "video" &&
                (it.status == ImageReverseTaskStatus.QUEUED || it.status == ImageReverseTaskStatus.RUNNING)
        }
        if (imageTask != null) imageReverseTaskId = imageTask.id
        if (videoTask != null) videoReverseTaskId = videoTask.id
        val active = when (inputMode) {
            "video" -> videoTask
            else -> imageTask
        }
        // Only the mode on screen gets its result and source fields restored here; the other mode
        // is loaded by showModeTask when its tab is chosen.
        if (active != null) {
            applyReverseTaskToUi(active)
            // A video task stores its local copy in the imagePath field, which is blank when the
            // source was a link.
            if (active.sourceType == "video") {
                videoSourceUrl = active.sourceUrl
                videoSourcePath = active.imagePath
            } else {
                selectedImagePath = active.imagePath
                selectedImageMimeType = active.mimeType
                // The original content Uri is not stored in the task, so the preview Uri is
                // rebuilt from the copied file in app storage.
                if (active.imagePath.isNotBlank()) {
                    selectedImageUri = Uri.fromFile(File(active.imagePath))
                }
            }
        }
    }

    // Polls the current task until it reaches a final state.
    LaunchedEffect(inputMode, reverseTaskId) {
        // The id is captured once, so each restart of the effect polls exactly one task.
        val targetTaskId = reverseTaskId
        if (targetTaskId.isBlank()) return@LaunchedEffect
        while (true) {
            val task = prefsManager.imageReverseTasks.firstOrNull { it.id == targetTaskId }
            // A missing task, for example one that was deleted, ends the loop. A task in a final
            // state is applied once more before the break, so its final result and charge still
            // reach the screen.
            if (task != null && reverseTaskId == targetTaskId) {
                applyReverseTaskToUi(task)
                if (
                    task.status == ImageReverseTaskStatus.COMPLETED ||
                    task.status == ImageReverseTaskStatus.FAILED ||
                    task.status == ImageReverseTaskStatus.CANCELLED
                ) break
            } else {
                break
            }
            // Example: a task that stays RUNNING for 3 s is read about five times before the read
            // that sees COMPLETED.
            delay(700L)
        }
    }

    // Keyed on the local video path; a new path cancels any extraction still in flight.
    LaunchedEffect(videoSourcePath) {
        val path = videoSourcePath
        if (path.isBlank()) {
            videoThumbnailBitmap = null
            return@LaunchedEffect
        }
        // Frame extraction runs on the IO dispatcher, and any failure (unreadable file, no frame)
        // yields null instead of an exception. release() in finally frees the retriever on both
        // paths.
        val bitmap = withContext(Dispatchers.IO) {
            runCatching {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(path)
                    retriever.frameAtTime
                } finally {
                    retriever.release()
                }
            }.getOrNull()
        }
        // The bitmap is applied only if the path has not changed during extraction.
        if (videoSourcePath == path) videoThumbnailBitmap = bitmap
    }

    // Loads a cover for a pasted link. A local video always takes precedence, so with a local path
    // set, any link thumbnail is cleared and no fetch happens.
    LaunchedEffect(videoSourceUrl, videoSourcePath) {
        val url = videoSourceUrl.trim()
        if (url.isBlank() || videoSourcePath.isNotBlank()) {
            if (videoThumbnailUrl.isNotBlank()) videoThumbnailUrl = ""
            videoThumbnailLoading = false
            return@LaunchedEffect
        }
        // Debounce: each keystroke changes videoSourceUrl, which cancels this effect during the
        // delay. Typing "a", "ab" and "abc" within 450 ms therefore fetches only for "abc", and
        // only after 450 ms without further edits.
        delay(450L)
        // Checked again after the delay so that a source which changed meanwhile is not fetched.
        if (videoSourceUrl.trim() != url || videoSourcePath.isNotBlank()) return@LaunchedEffect
        videoThumbnailLoading = true
        val thumb = withContext(Dispatchers.IO) { fetchThumbnail(prefsManager, url) }
        // The fetched thumbnail is stored only if the link is still the current source and no
        // local video was picked during the fetch.
        if (videoSourceUrl.trim() == url && videoSourcePath.isBlank()) videoThumbnailUrl = thumb!!
        videoThumbnailLoading = false
    }

    // Keyed on focus and text length, so each typed or deleted character while focused asks again
    // for the field to be brought into view after a 180 ms pause; a failing request is swallowed.
    LaunchedEffect(customPromptHasFocus, customPrompt.length) {
        if (customPromptHasFocus) {
            delay(180L)
            runCatching { customPromptBringIntoViewRequester.bringIntoView() }
        }
    }

    // GetContent delivers null when the user backs out, and that case changes nothing. The old
    // video task is detached before the copy, so a failed copy still leaves the video tab no
    // longer following it.
    val videoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            detachReverseTask("video")
            runCatching {
                val mime = context.contentResolver.getType(uri).orEmpty().ifBlank { "video/mp4" }
                // The file extension is the mime subtype only when it is 1 to 8 lowercase letters
                // or digits. "video/webm" gives "webm", while "video/quicktime" (9 letters) and
                // "video/x-matroska" (has a hyphen) both fall back to "mp4".
                val ext = mime.substringAfterLast('/').let { if (it.matches(Regex("[a-z0-9]{1,8}"))) it else "mp4" }
                val uploadDir = File(context.filesDir, "video_reverse_uploads").apply { mkdirs() }
                // A random UUID name avoids collisions with earlier uploads in the same folder.
                val target = File(uploadDir, "${UUID.randomUUID()}.$ext")
                context.contentResolver.openInputStream(uri)?.use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                } ?: error("无法读取视频")
                videoSourcePath = target.absolutePath
                // Falls back to the generated file name when the provider reports no display name.
                videoSourceName = queryDisplayName(context, uri).ifBlank { target.name }
                // A picked file replaces any pasted link, so only one video source is sent. The
                // image selection is also cleared, which disables the start button in image mode.
                videoSourceUrl = ""
                videoThumbnailUrl = ""
                videoThumbnailLoading = false
                selectedImagePath = ""
                selectedImageUri = null
                showResult = false
                analysisResult = ""
                errorMessage = ""
            }.onFailure { e ->
                errorMessage = e.message ?: "视频上传失败"
            }
        }
    }

    // Same copy flow as the video picker, but into the image upload folder. The preview shows the
    // picked content Uri, while the task later receives the copied path.
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            detachReverseTask("image")
            runCatching {
                val mime = context.contentResolver.getType(uri).orEmpty().ifBlank { "image/jpeg" }
                // Only "image/png" (case-insensitive) keeps a png extension; every other type,
                // including non-JPEG formats, is saved with a jpg extension, while the reported
                // mime type is stored unchanged.
                val ext = if (mime.equals("image/png", true)) "png" else "jpg"
                val uploadDir = File(context.filesDir, "image_reverse_uploads").apply { mkdirs() }
                val target = File(uploadDir, "${UUID.randomUUID()}.$ext")
                context.contentResolver.openInputStream(uri)?.use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                } ?: error("无法读取图片")
                selectedImagePath = target.absolutePath
                selectedImageMimeType = mime
                selectedImageUri = uri
                showResult = false
                analysisResult = ""
                errorMessage = ""
            }.onFailure { e ->
                errorMessage = e.message ?: "图片上传失败"
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(darkBackground1, darkBackground2, darkBackground3)
                )
            )
            .clearFocusOnBackgroundTap(focusManager)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            if (showHeader) {
                AppScreenHeader(
                    title = "图片反推",
                    subtitle = "上传图片或视频，自动获取反推提示词",
                    actions = { headerActions?.invoke() }
                )
            }

            // Mode tabs. A click clears focus first, so the keyboard does not stay bound to a
            // field of the other mode, and then loads that mode's task into the shared result
            // state.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                listOf("image" to "图片", "video" to "视频").forEach { (mode, label) ->
                    val selected = inputMode == mode
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(36.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (selected) Brush.linearGradient(listOf(purple700, purple800))
                                else Brush.linearGradient(listOf(cardBackground, cardBackground))
                            )
                            .border(
                                width = 1.dp,
                                color = if (selected) Color.Transparent else cardBorder,
                                shape = RoundedCornerShape(10.dp)
                            )
                            .clickable {
                                focusManager.clearFocus(force = true)
                                inputMode = mode
                                showModeTask(mode)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                if (mode == "image") Icons.Filled.List else Icons.Filled.KeyboardArrowDown,
                                contentDescription = label,
                                modifier = Modifier.size(16.dp),
                                tint = if (selected) Color.White else textSecondary
                            )
                            Spacer(modifier = Modifier.width(5.dp))
                            Text(
                                label,
                                color = if (selected && !ThemeState.isLight) Color.White else if (selected) textPrimary else textSecondary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }

            // weight(1f) gives this column all height left below the tabs. imePadding comes before
            // verticalScroll, so the scrollable area shrinks above the keyboard instead of sliding
            // under it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
                    .navigationBarsPadding()
            ) {
                if (inputMode == "video") {
                    // Typing a non-blank link while a local video is chosen drops the local video,
                    // so the two sources never coexist from here. Clearing the link leaves a local
                    // video alone.
                    OutlinedTextField(
                        value = videoSourceUrl,
                        onValueChange = {
                            videoSourceUrl = it
                            if (it.isNotBlank() && videoSourcePath.isNotBlank()) clearLocalVideo()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("或粘贴MP4视频/直链/抖音/YouTube链接", fontSize = 12.sp) },
                        maxLines = 4,
                        minLines = 2,
                        shape = RoundedCornerShape(12.dp),
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = textPrimary,
                            unfocusedTextColor = textPrimary,
                            focusedContainerColor = inputBackground,
                            unfocusedContainerColor = inputBackground,
                            cursorColor = purple700,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent
                        )
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedButton(
                            onClick = { videoPickerLauncher.launch("video/*") },
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Text(
                                if (videoSourceName.isBlank()) "选择本地视频（可选）" else "本地视频：$videoSourceName",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // The remove button appears only for a local file. It clears the result
                        // display but leaves the video task id, and therefore any polling,
                        // untouched.
                        if (videoSourcePath.isNotBlank()) {
                            Spacer(modifier = Modifier.width(8.dp))
                            IconButton(
                                onClick = {
                                    clearLocalVideo()
                                    showResult = false
                                    analysisResult = ""
                                    errorMessage = ""
                                },
                                modifier = Modifier
                                    .size(44.dp)
                                    .background(accentRed.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                            ) {
                                Icon(
                                    Icons.Filled.Close,
                                    contentDescription = null,
                                    tint = accentRed,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }

                // The card's minimum height is 200 dp while no image Uri is set and 100 dp after.
                // The whole card launches the image picker in both modes.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = if (selectedImageUri == null) 200.dp else 100.dp)
                        .clickable { imagePickerLauncher.launch("image/*") },
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = cardBackground),
                    border = BorderStroke(
                        2.dp,
                        if (selectedImageUri == null) cardBorder else purple700.copy(alpha = 0.6f)
                    )
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(if (selectedImageUri == null) 24.dp else 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The branch order decides the content: video mode with a link or file
                        // shows the video preview; otherwise the content depends on whether an
                        // image Uri is set, so video mode with no source shows the image upload
                        // prompt.
                        if (inputMode == "video" && (videoSourceUrl.isNotBlank() || videoSourcePath.isNotBlank())) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .width(84.dp)
                                        .height(110.dp)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(cardBackground)
                                ) {
                                    // Thumbnail precedence is the extracted local frame, then the
                                    // fetched link cover, then a plain icon.
                                    if (videoThumbnailBitmap != null) {
                                        Image(
                                            bitmap = videoThumbnailBitmap!!.asImageBitmap(),
                                            contentDescription = "视频首帧",
                                            modifier = Modifier.fillMaxSize(),
                                            contentScale = ContentScale.Crop
                                        )
                                    } else if (videoThumbnailUrl.isNotBlank()) {
                                        AsyncImage(
                                            model = videoThumbnailUrl,
                                            contentDescription = "视频封面",
                                            modifier = Modifier.fillMaxSize(),
                                            contentScale = ContentScale.Crop
                                        )
                                    } else {
                                        Icon(
                                            Icons.Filled.KeyboardArrowDown,
                                            contentDescription = "视频",
                                            modifier = Modifier.size(36.dp),
                                            tint = purple700
                                        )
                                    }
                                    // The spinner overlays the icon only while a link thumbnail is
                                    // loading and no image is available yet.
                                    if (videoThumbnailLoading && videoThumbnailBitmap == null && videoThumbnailUrl.isBlank()) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(22.dp),
                                            color = purple700
                                        )
                                    }
                                }
                                Spacer(modifier = Modifier.width(12.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        videoSourceName.ifBlank { "平台分享视频" },
                                        color = Color.White,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    Spacer(modifier = Modifier.height(5.dp))
                                    Text(
                                        "服务端将解析后交给支持视频的模型分析",
                                        color = textTertiary,
                                        fontSize = 11.sp
                                    )
                                }
                            }
                        } else if (selectedImageUri == null) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Box(
                                    modifier = Modifier
                                        .size(80.dp)
                                        .clip(RoundedCornerShape(20.dp))
                                        .background(Brush.linearGradient(listOf(purple700, purple800))),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text("📷", fontSize = 40.sp)
                                }
                                Spacer(modifier = Modifier.height(12.dp))
                                Text(
                                    "点击上传图片",
                                    color = textPrimary,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Spacer(modifier = Modifier.height(6.dp))
                                Text("支持 JPG / PNG 格式", color = textTertiary, fontSize = 13.sp)
                            }
                        } else {
                            Box(modifier = Modifier.fillMaxSize()) {
                                // size(720) asks the image loader to decode a downscaled image for
                                // the preview instead of the full-resolution file.
                                AsyncImage(
                                    model = ImageRequest.Builder(context)
                                        .data(selectedImageUri)
                                        .size(720)
                                        .crossfade(false)
                                        .build(),
                                    contentDescription = "上传的图片",
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(max = 300.dp)
                                        .clip(RoundedCornerShape(12.dp)),
                                    contentScale = ContentScale.Fit
                                )
                                // Removing the image also detaches the image task and blanks the
                                // copied path, which disables the start button until a new image
                                // is picked.
                                IconButton(
                                    onClick = {
                                        detachReverseTask("image")
                                        selectedImageUri = null
                                        selectedImagePath = ""
                                        showResult = false
                                        analysisResult = ""
                                        errorMessage = ""
                                    },
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .size(32.dp)
                                        .background(accentRed.copy(alpha = 0.9f), RoundedCornerShape(8.dp))
                                ) {
                                    Icon(
                                        Icons.Filled.Close,
                                        contentDescription = null,
                                        tint = Color.White,
                                        modifier = Modifier.size(18.dp)
                                    )
                                }
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    "自定义要求（可选）",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = textSecondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                // The 14 dp top padding leaves room for the template buttons, which are shifted up
                // by the same 14 dp so they sit across the field's top edge.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 14.dp)
                ) {
                    OutlinedTextField(
                        value = customPrompt,
                        onValueChange = { customPrompt = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 80.dp, max = 160.dp)
                            .drawWithContent {
                                drawContent()
                                // Rounded border with a gap at the top right where the template buttons sit.
                                val strokeWidth = 1.dp.toPx()
                                // Drawing at half the stroke width from the edges keeps the whole
                                // 1 dp line inside the field's bounds.
                                val half = strokeWidth / 2f
                                val radius = 12.dp.toPx()
                                // The gap ends 24 dp before the right edge, matching the button
                                // row's 24 dp end padding. On a 360 dp wide field the gap runs
                                // from 191 dp to 336 dp.
                                val gapEnd = size.width - 24.dp.toPx()
                                // On a narrow field the start is clamped to the corner radius: at
                                // 150 dp wide, 126 - 145 = -19 dp, which becomes 12 dp, so the gap
                                // never cuts into the top-left curve.
                                val gapStart = (gapEnd - 145.dp.toPx()).coerceAtLeast(radius)
                                val borderColor = if (customPromptHasFocus) purple700.copy(alpha = 0.6f) else inputBorder
                                val path = Path()
                                // The path runs clockwise from the gap's right end: right corner,
                                // right side, bottom, left side, top-left corner, ending at the
                                // gap's left end. The top edge between gapStart and gapEnd is
                                // never drawn. Each corner is a quadratic curve whose control
                                // point is the corner itself.
                                path.moveTo(gapEnd, half)
                                path.lineTo(size.width - radius, half)
                                path.quadraticBezierTo(size.width - half, half, size.width - half, radius)
                                path.lineTo(size.width - half, size.height - radius)
                                path.quadraticBezierTo(
                                    size.width - half,
                                    size.height - half,
                                    size.width - radius,
                                    size.height - half
                                )
                                path.lineTo(radius, size.height - half)
                                path.quadraticBezierTo(half, size.height - half, half, size.height - radius)
                                path.lineTo(half, radius)
                                path.quadraticBezierTo(half, half, radius, half)
                                path.lineTo(gapStart, half)
                                drawPath(path, color = borderColor, style = Stroke(width = strokeWidth))
                            }
                            .bringIntoViewRequester(customPromptBringIntoViewRequester)
                            .onFocusChanged { customPromptHasFocus = it.isFocused },
                        placeholder = { Text("添加自定义提示词,用于自定义图像反向提取反向提示词...", fontSize = 13.sp) },
                        singleLine = false,
                        maxLines = 7,
                        shape = RoundedCornerShape(12.dp),
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = textPrimary,
                            unfocusedTextColor = textPrimary,
                            focusedContainerColor = inputBackground,
                            unfocusedContainerColor = inputBackground,
                            cursorColor = purple700,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent
                        )
                    )
                    // zIndex(1f) keeps the buttons drawn above the text field they overlap.
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(y = (-14).dp)
                            .padding(end = 24.dp)
                            .zIndex(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Saving a template needs a non-blank prompt; opening the saved list needs
                        // at least one stored template.
                        TextButton(
                            onClick = { showSavePromptDialog = true },
                            modifier = Modifier.height(28.dp),
                            enabled = customPrompt.isNotBlank(),
                            contentPadding = PaddingValues(horizontal = 5.dp, vertical = 0.dp)
                        ) {
                            Text("添加提示词模板", fontSize = 12.sp)
                        }
                        Spacer(modifier = Modifier.width(5.dp))
                        TextButton(
                            onClick = { showSavedPromptDialog = true },
                            modifier = Modifier.height(28.dp),
                            enabled = savedPrompts.isNotEmpty(),
                            contentPadding = PaddingValues(horizontal = 5.dp, vertical = 0.dp)
                        ) {
                            Text("保存的提示词", fontSize = 12.sp)
                        }
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))
                // The start button. The isAnalyzing check repeats the enabled condition, guarding
                // against a click delivered before the disabled state is composed.
                Button(
                    onClick = {
                        if (!isAnalyzing) {
                            coroutineScope.launch {
                                errorMessage = ""
                                val isVideo = inputMode == "video"
                                // Video mode sends the local copy path and the trimmed link, with
                                // a blank mime type; image mode sends the copied image path, its
                                // mime type and a blank link.
                                val task = prefsManager.startImageReverseTask(
                                    imagePath = if (isVideo) videoSourcePath else selectedImagePath,
                                    mimeType = if (isVideo) "" else selectedImageMimeType,
                                    prompt = customPrompt.trim(),
                                    sourceType = if (isVideo) "video" else "image",
                                    videoUrl = if (isVideo) videoSourceUrl.trim() else ""
                                )
                                // Storing the new id changes reverseTaskId for the mode on screen,
                                // which starts the polling effect for this task.
                                if (isVideo) videoReverseTaskId = task.id else imageReverseTaskId = task.id
                                isAnalyzing = true
                                showResult = false
                                analysisResult = ""
                                statusMessage = if (isVideo) "正在提交后台任务" else "正在上传图片"
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    enabled = (inputMode != "video" && selectedImagePath.isNotBlank() ||
                        inputMode == "video" && (videoSourceUrl.isNotBlank() || videoSourcePath.isNotBlank())) &&
                        !isAnalyzing,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent
                    ),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                if (inputMode == "image" && selectedImageUri == null || isAnalyzing) {
                                    Brush.linearGradient(
                                        listOf(purple700.copy(alpha = 0.5f), purple800.copy(alpha = 0.5f))
                                    )
                                } else {
                                    Brush.linearGradient(listOf(purple700, purple800))
                                }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        if (isAnalyzing) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp
                                )
                                // The live status from the task is shown next to the spinner, with
                                // a generic fallback when the status is blank.
                                Text(
                                    statusMessage.ifBlank { "分析中..." },
                                    color = Color.White,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        } else {
                            Text(
                                "开始反推",
                                color = Color.White,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // Shows upload errors from the pickers and the task's own error message as copied
                // by applyReverseTaskToUi.
                if (errorMessage.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = errorMessage,
                        modifier = Modifier.fillMaxWidth(),
                        color = accentRed,
                        fontSize = 13.sp
                    )
                }

                // showResult is true only after a task with a non-blank result has been applied,
                // and it is reset when a new task starts or a new source is picked.
                AnimatedVisibility(
                    visible = showResult,
                    enter = fadeIn() + expandVertically()
                ) {
                    Column(modifier = Modifier.padding(top = 20.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                "反推结果",
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                            if (billingSummary.isNotBlank()) {
                                Text(
                                    text = billingSummary,
                                    color = accentGreen,
                                    fontSize = 11.sp
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = cardBackground),
                            border = BorderStroke(1.dp, cardBorder)
                        ) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                // While analyzing with no text yet, the card shows the status line
                                // instead of an empty result.
                                if (isAnalyzing && analysisResult.isBlank()) {
                                    Text(
                                        text = statusMessage.ifBlank { "分析中..." },
                                        color = textSecondary,
                                        fontSize = 13.sp
                                    )
                                } else {
                                    Text(
                                        text = analysisResult,
                                        color = textPrimary,
                                        fontSize = 14.sp
                                    )
                                }
                            }
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Copy and apply both need a finished, non-blank result, so partial
                            // output is never copied or passed to onUsePrompt.
                            Button(
                                onClick = {
                                    clipboardManager.setText(AnnotatedString(analysisResult))
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(48.dp),
                                enabled = !isAnalyzing && analysisResult.isNotBlank(),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                Text("复制", color = Color.White, fontSize = 13.sp)
                            }
                            Button(
                                onClick = { onUsePrompt(analysisResult) },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(48.dp),
                                enabled = !isAnalyzing && analysisResult.isNotBlank(),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                Text("套用", color = Color.White, fontSize = 13.sp)
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(80.dp))
            }
        }
    }

    // The dialog returns only a name; the stored content is the current customPrompt. The list is
    // then read back from preferences so the picker button's enabled state updates.
    if (showSavePromptDialog) {
        SavePromptTemplateDialog(
            "保存反推提示词",
            customPrompt,
            { showSavePromptDialog = false }
        ) { name ->
            prefsManager.saveImageReversePromptTemplate(name, customPrompt)
            savedPrompts = prefsManager.imageReversePromptTemplates
            showSavePromptDialog = false
        }
    }

    // Picking a template replaces the whole custom prompt. Deleting reloads the list but leaves
    // the dialog open.
    if (showSavedPromptDialog) {
        SavedPromptTemplatePickerDialog(
            "已保存的反推提示词",
            savedPrompts,
            { showSavedPromptDialog = false },
            { template ->
                customPrompt = template.content
                showSavedPromptDialog = false
            }
        ) { template ->
            prefsManager.deleteImageReversePromptTemplate(template.id)
            savedPrompts = prefsManager.imageReversePromptTemplates
        }
    }
}

/**
 * Returns "" when the query fails or throws, when the cursor is null or empty, when the column is
 * absent, or when the stored name is null. use closes the cursor on every path.
 */
private fun queryDisplayName(context: Context, uri: Uri): String {
    return runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index < 0 || !cursor.moveToFirst()) return@use null
            cursor.getString(index)
        }
    }.getOrNull() ?: ""
}

/**
 * State-holder variant of the task-to-UI copy. Unlike the screen's local version, it copies
 * statusMessage without per-status fallback texts, never touches a result-visibility flag and
 * always sets isBusy to true.
 */
private fun applyReverseTaskToUi(
    resultText: MutableState<String>,
    chargeText: MutableState<String>,
    errorText: MutableState<String>,
    isRunning: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    isBusy: MutableState<Boolean>,
    task: ImageReverseTask
) {
    resultText.value = task.result
    chargeText.value = if (task.chargedCredits > 0.0) {
        "${BillingDisplay.amount(task.chargedCredits)} · ${task.inputTokens + task.outputTokens} Token"
    } else ""
    errorText.value = task.errorMessage
    isRunning.value = task.status == ImageReverseTaskStatus.QUEUED || task.status == ImageReverseTaskStatus.RUNNING
    statusMessage.value = task.statusMessage
    isBusy.value = true
}

/**
 * Resets a link thumbnail and its loading flag together, so a spinner is never left showing
 * without a pending fetch.
 */
private fun clearLinkThumbnail(
    linkThumbnailUrl: MutableState<String>,
    isPreparingLink: MutableState<Boolean>
) {
    linkThumbnailUrl.value = ""
    isPreparingLink.value = false
}

/**
 * Clears the local video path, name and frame bitmap as one step, the same fields as the screen's
 * local clearLocalVideo.
 */
private fun clearLocalVideo(
    localVideoPath: MutableState<String>,
    localVideoName: MutableState<String>,
    localImageBitmap: MutableState<Bitmap?>
) {
    localVideoPath.value = ""
    localVideoName.value = ""
    localImageBitmap.value = null
}

// Shows the stored task of the given mode, or clears the result UI when there is none.
private fun showModeTask(
    videoTaskId: MutableState<String>,
    imageTaskId: MutableState<String>,
    manager: PreferencesManager,
    resultText: MutableState<String>,
    chargeText: MutableState<String>,
    errorText: MutableState<String>,
    isRunning: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    isBusy: MutableState<Boolean>,
    mode: String
) {
    // Unlike the screen's local version, there is no fallback to another queued or running task: a
    // blank id or an id missing from the store clears everything.
    val rawTaskId = if (mode == "video") videoTaskId.value else imageTaskId.value
    val id = rawTaskId.takeIf { it.isNotBlank() }
    val task = id?.let { manager.imageReverseTasks.firstOrNull { task -> task.id == it } }
    if (task != null) {
        applyReverseTaskToUi(resultText, chargeText, errorText, isRunning, statusMessage, isBusy, task)
    } else {
        isRunning.value = false
        statusMessage.value = ""
        resultText.value = ""
        chargeText.value = ""
        errorText.value = ""
        isBusy.value = false
    }
}

/**
 * Unlike the screen's local detach, this one also stops and removes the stored task. The mode's id
 * is cleared first, and a blank id returns before anything else happens.
 */
internal fun detachReverseTask(
    manager: PreferencesManager,
    context: Context,
    videoTaskId: MutableState<String>,
    imageTaskId: MutableState<String>,
    currentMode: MutableState<String>,
    isRunning: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    mode: String
) {
    val taskId = if (mode == "video") videoTaskId.value else imageTaskId.value
    if (mode == "video") videoTaskId.value = "" else imageTaskId.value = ""
    if (taskId.isBlank()) return
    val task = manager.imageReverseTasks.firstOrNull { it.id == taskId }
    // A task that is still pending is updated and its worker cancelled before it is removed.
    if (task?.status == ImageReverseTaskStatus.QUEUED || task?.status == ImageReverseTaskStatus.RUNNING) {
        // Marking the task CANCELLED first gives any reader a final status, which the polling
        // loops in this file stop on.
        manager.updateImageReverseTask(taskId) { it.copy(status = ImageReverseTaskStatus.CANCELLED) }
        ImageReversePromptWorker.cancel(context, taskId)
    }
    // The deletion runs for every non-blank id, so a task that already finished, or one that is
    // not found, is also deleted, just without a worker cancel.
    manager.deleteImageReverseTask(taskId)
    if (mode == currentMode.value) {
        isRunning.value = false
        statusMessage.value = ""
    }
    isRunning.value = false
    statusMessage.value = ""
}

// Header for the image-to-prompt screen: keeps the chosen image-reverse API and model,
// refreshes the remote chat models, tracks the elapsed time of the active task and opens the model picker.
@Composable
fun ImageToPromptHeaderState(prefsManager: PreferencesManager) {
    // The chosen API id and model survive recreation through rememberSaveable; the picker flag and
    // refresh counter reset.
    var showReverseModelPicker by remember { mutableStateOf(false) }
    var selectedReverseApiId by rememberSaveable { mutableStateOf("") }
    var selectedReverseModel by rememberSaveable { mutableStateOf("") }
    // Bumped by the preference listener below, and used as the key that rebuilds the provider
    // list.
    var providerRefreshVersion by remember { mutableIntStateOf(0) }
    // Rewritten about once a second by the timer loop, which is what makes the elapsed-seconds
    // value recompute.
    var timerNowMs by remember { mutableStateOf(System.currentTimeMillis()) }

    // Prefers the selection of the first queued or running task of either source type, so the
    // header shows the model that task uses; without one, the stored selection is restored.
    LaunchedEffect(Unit) {
        val activeTask = prefsManager.getImageReverseTasks().firstOrNull { task ->
            task.status == ImageReverseTaskStatus.QUEUED || task.status == ImageReverseTaskStatus.RUNNING
        }
        ImageReverseTaskHolder.id = activeTask?.id.orEmpty()
        if (activeTask != null) {
            selectedReverseApiId = activeTask.apiConfigId
            selectedReverseModel = activeTask.modelName
            ImageReverseSelectionStore.saveTask(activeTask.apiConfigId, activeTask.modelName)
        } else {
            prefsManager.getImageReverseSelection()?.let { (apiConfigId, modelName) ->
                selectedReverseApiId = apiConfigId
                selectedReverseModel = modelName
                ImageReverseSelectionStore.saveTask(apiConfigId, modelName)
            }
        }
        runCatching { RemoteChatModels.refresh(prefsManager) }
    }

    // While a task id is held, the loop checks every second. It ends only when the task is missing
    // from the store; a finished task stops the clock updates but is still checked each second.
    LaunchedEffect(ImageReverseTaskHolder.id) {
        if (ImageReverseTaskHolder.id.isBlank()) return@LaunchedEffect
        // Ticks the timer once a second until the tracked task disappears.
        while (true) {
            val task = prefsManager.getImageReverseTasks().firstOrNull { item -> item.id == ImageReverseTaskHolder.id } ?: return@LaunchedEffect
            if (task.status == ImageReverseTaskStatus.QUEUED || task.status == ImageReverseTaskStatus.RUNNING) timerNowMs = System.currentTimeMillis()
            delay(1_000)
        }
    }

    // SharedPreferences holds its change listeners only weakly, so keeping the listener in this
    // effect, whose onDispose unregisters it, holds a strong reference for as long as the header
    // is composed.
    DisposableEffect(prefsManager) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "api_configs" || key == "api_configs_secure" || key == "current_chat_api") providerRefreshVersion += 1
        }
        prefsManager.prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefsManager.prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // When custom API configs are hidden, only server-managed chat APIs are offered.
    val providers = remember(providerRefreshVersion) { (prefsManager.getChatApiConfigs().let { configs -> if (prefsManager.showCustomApiConfig()) configs else configs.filter { it.isServerManagedChatApi() } }) }
    // One choice per API and model pair, in provider order and then in the order returned by
    // collectImageReverseModels.
    val modelOptions = remember(providers) { providers.flatMap { api -> collectImageReverseModels(api).map { model -> ImageReverseModelChoice(api, model) } } }
    // Fallback chain: the saved API id plus model pair; otherwise the first choice that is its
    // API's selected model; otherwise the first choice; null when there are none. A saved model
    // that has since been removed from its API therefore drops to the next rule.
    val selectedChoice = modelOptions.firstOrNull { it.api.id == selectedReverseApiId && it.model == selectedReverseModel } ?: modelOptions.firstOrNull { it.model == it.api.selectedModel } ?: modelOptions.firstOrNull()

    val currentTimeMs = timerNowMs
    val activeTaskId = ImageReverseTaskHolder.id
    // The elapsed time is measured from the task's createdAt. Example: createdAt 10_000 ms and now
    // 73_500 ms give 63 seconds. A missing task uses now as the start, giving 0, and a createdAt
    // later than now is clamped to 0.
    val displayElapsedSeconds = remember(currentTimeMs, activeTaskId) {
        val activeTask = if (ImageReverseTaskHolder.id.isBlank()) null else prefsManager.getImageReverseTasks().firstOrNull { task -> task.id == ImageReverseTaskHolder.id }
        val startedAt = activeTask?.createdAt ?: timerNowMs
        ((timerNowMs - startedAt).coerceAtLeast(0L)) / 1_000L
    }
    // The timer is hidden during the first second, because 0 elapsed seconds does not count as
    // active.
    val showTimer = ImageReverseTaskHolder.id.isNotBlank() && displayElapsedSeconds > 0L
    ImageReverseModelSelector(
        choice = selectedChoice,
        activeAnalysis = showTimer,
        activeSeconds = displayElapsedSeconds,
        onClick = { showReverseModelPicker = true }
    )

    // A selection updates both saveable fields and is persisted through ImageReverseSelectionStore
    // before the dialog closes.
    if (showReverseModelPicker) {
        ImageReverseModelPickerDialog(
            choices = modelOptions,
            selected = selectedChoice,
            onDismiss = { showReverseModelPicker = false },
            onSelect = { choice ->
                selectedReverseApiId = choice.api.id
                selectedReverseModel = choice.model
                ImageReverseSelectionStore.save(prefsManager, choice)
                showReverseModelPicker = false
            }
        )
    }
}

// Accessors for the header state values.
private fun readHeaderFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeHeaderFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHeaderText(state: MutableState<String>): String = state.value

private fun readHeaderText2(state: MutableState<String>): String = state.value

/**
 * MutableIntState is read through intValue, which avoids boxing the Int.
 */
private fun readHeaderCount(state: MutableIntState): Int = state.intValue

private fun readHeaderMillis(state: MutableState<Long>): Long = state.value

private fun writeHeaderMillis(state: MutableState<Long>, value: Long) {
    state.value = value
}

// Gathers every configured model name, trimmed, non-blank and without duplicates.
internal fun collectImageReverseModels(api: ApiConfig): List<String> = buildList {
    // The API's selected model is added first, and distinct keeps the first occurrence, so it
    // leads the list. Trimming happens before de-duplication: selected " m1 " with available
    // ["m1", "m2"] yields ["m1", "m2"].
    add(api.selectedModel)
    addAll(api.availableModels)
    addAll(api.modelList)
    addAll(api.modelDetails.map { it.name })
}.map { it.trim() }.filter { it.isNotBlank() }.distinct()

/**
 * Compact header button. It shows the chosen model or a placeholder, capped at 125 dp with an
 * ellipsis, and appends the formatted elapsed time only while activeAnalysis is true.
 */
@Composable
private fun ImageReverseModelSelector(
    choice: ImageReverseModelChoice?,
    activeAnalysis: Boolean,
    activeSeconds: Long,
    onClick: () -> Unit
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.height(34.dp),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
    ) {
        Text(
            choice?.model?.takeIf { it.isNotBlank() } ?: "选择模型",
            modifier = Modifier.widthIn(max = 125.dp),
            color = if (ThemeState.isLight) textPrimary else Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.width(3.dp))
        Icon(
            Icons.Default.KeyboardArrowDown,
            "选择模型",
            modifier = Modifier.size(15.dp),
            tint = if (ThemeState.isLight) textSecondary else Color.White
        )
        if (activeAnalysis) {
            Spacer(Modifier.width(4.dp))
            Text(
                UserFacingGenerationLog.formatElapsed(activeSeconds),
                color = accentGreen,
                fontSize = 10.sp
            )
        }
    }
}

/**
 * Searchable model list. A whitespace-only query counts as blank and shows every choice; otherwise
 * the trimmed query is matched case-insensitively against the model name and the API name.
 */
@Composable
private fun ImageReverseModelPickerDialog(
    choices: List<ImageReverseModelChoice>,
    selected: ImageReverseModelChoice?,
    onDismiss: () -> Unit,
    onSelect: (ImageReverseModelChoice) -> Unit
) {
    // Plain remember: the query resets each time the dialog leaves and re-enters composition.
    var searchQuery by remember { mutableStateOf("") }
    val filtered = choices.filter {
        searchQuery.isBlank() ||
            it.model.contains(searchQuery.trim(), ignoreCase = true) ||
            it.api.name.contains(searchQuery.trim(), ignoreCase = true)
    }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.75f),
            shape = RoundedCornerShape(16.dp),
            color = darkBackground2,
            border = BorderStroke(1.dp, cardBorder)
        ) {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                Text(
                    "选择模型",
                    color = textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("搜索模型") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = "搜索") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                Spacer(Modifier.height(8.dp))
                ThemedHorizontalDivider()
                Spacer(Modifier.height(8.dp))
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // The choice key both identifies rows for the LazyColumn, which requires
                    // unique keys, and marks the selected row by equality with the selected
                    // choice's key.
                    items(filtered, key = { it.key }) { choice ->
                        val isSelected = selected?.key == choice.key
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp)
                                .clickable { onSelect(choice) },
                            shape = RoundedCornerShape(10.dp),
                            color = if (isSelected) inputBg else Color.Transparent
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        choice.model,
                                        color = textPrimary,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    Spacer(Modifier.height(2.dp))
                                    Text(
                                        choice.api.name,
                                        color = textSecondary,
                                        fontSize = 10.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                                if (isSelected) {
                                    Icon(
                                        Icons.Default.CheckCircle,
                                        contentDescription = "已选择",
                                        tint = accentBlue,
                                        modifier = Modifier.size(16.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Setters for the screen state values.
internal fun writeScreenUri(state: MutableState<Uri?>, uri: Uri?) {
    // Writing through the state holder makes every composable that reads it recompose.
    state.value = uri
}

internal fun writeScreenText1(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeScreenText2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeScreenText3(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeScreenText4(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeScreenText5(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeScreenText6(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeScreenBitmap(state: MutableState<Bitmap?>, bitmap: Bitmap?) {
    state.value = bitmap
}

private fun writeScreenText7(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeScreenText8(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeScreenText9(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeScreenText10(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeScreenText11(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeScreenText12(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeScreenText13(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeScreenText14(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The whole list is replaced at once, so readers see the new value only as a changed list
 * reference.
 */
private fun writeSavedTemplates(state: MutableState<List<SavedPromptTemplate>>, value: List<SavedPromptTemplate>) {
    state.value = value
}

private fun writeHeaderText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeHeaderText2(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Written through intValue, the unboxed counterpart of readHeaderCount.
 */
private fun writeHeaderCount(state: MutableIntState, value: Int) {
    state.intValue = value
}
