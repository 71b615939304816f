/*
 * Shows a dialog that loads a conversation's exportable files and lets the user pick and rename
 * them and set an archive name, name prefixes and a manifest switch. It then asks
 * UnifiedAppApi.exportChatFiles for the archive and writes the returned bytes to the returned uri
 * through the ContentResolver. ChatFileExportDialog owns the selection, names, settings, loading,
 * busy and error state and hands them down with callbacks. FileSelector keeps its own filter, page
 * count, editing, preview and token, and writes back to the dialog's state through
 * WriteThroughState. Raising retry reloads in both places, and the user id captured on first
 * composition gates both the loaded list and the saved file.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import com.calsatec.ui.theme.backgroundCard
import com.calsatec.ui.theme.cardBorder
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary

/**
 * onDismiss runs when the user cancels or closes while not busy, and also when the signed-in
 * account changes during a load; onExported runs only after every byte of the archive reached the
 * output stream.
 */
@Composable fun ChatFileExportDialog(prefs: PreferencesManager, conversationId: String, title: String, onDismiss: () -> Unit, onExported: () -> Unit) {
    var files by remember { mutableStateOf<List<UnifiedAppApi.ChatExportFile>>(emptyList()) }
    // Holds file ids, not file objects, so a selection is matched against files by id.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Maps file id to the name to export under; it is seeded from the loaded names and sent whole
    // as part of the request.
    var names by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var prefix by remember { mutableStateOf("") }
    // Starts as the first 90 characters of the title; a 120-character title gives a 90-character
    // default name.
    var filename by remember { mutableStateOf(title.take(90)) }
    var manifest by remember { mutableStateOf(true) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Only a counter used as a LaunchedEffect key: each increment from the retry button reruns the
    // load here and the token lookup in FileSelector.
    var retry by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // remember keeps the id from first composition, so a later account switch shows up as a
    // mismatch against the live session.
    val userId = remember { prefs.appAccountSession?.user?.id }
    var token by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf("全部") }
    var editing by remember { mutableStateOf<String?>(null) }
    var preview by remember { mutableStateOf<UnifiedAppApi.ChatExportFile?>(null) }
    var loadedCount by remember { mutableIntStateOf(20) }
    val context = LocalContext.current
    // Only selected ids still present in files count; an id with no matching file adds nothing to
    // the total.
    val totalBytes = files.filter { it.id in selected }.sumOf { it.sizeBytes }
    // Export needs one to 100 files and at most 268,435,456 bytes (256 MiB); three 100 MiB files
    // add up to 300 MiB and keep the button disabled.
    val valid = selected.isNotEmpty() && selected.size <= 100 && totalBytes <= 256L * 1024 * 1024
    // A new retry value cancels the running load and starts a fresh one.
    LaunchedEffect(retry) {
        loading = true
        // A failed token lookup leaves the token empty instead of failing the load.
        token = runCatching { UnifiedAppApi.accessToken(prefs) }.getOrDefault("")
        val next : Result<List<UnifiedAppApi.ChatExportFile>> = UnifiedAppApi.chatExportFiles(prefs, conversationId)
        // The signed-in account changed while loading: close instead of showing another account's files
        if (prefs.appAccountSession?.user?.id != userId) { onDismiss(); return@LaunchedEffect }
        // On failure the list becomes empty and the selection and names are reset with it, so no
        // stale ids remain selected.
        files = next.getOrDefault(emptyList())
        selected = emptySet()
        names = files.associate { file -> file.id to file.name }
        loadedCount = minOf(20, files.size)
        // Empty on success; a failure whose exception has no message also gives an empty string,
        // so no error line or retry button appears.
        error = next.exceptionOrNull()?.message.orEmpty()
        loading = false
    }
    val filteredFiles = files.filter {
        filter == "全部" || when {
            it.mediaType.startsWith("image/") -> filter == "图片"
            it.mediaType.startsWith("video/") -> filter == "视频"
            else -> filter == "其他"
        }
    }
    val visibleFiles = filteredFiles.take(loadedCount)
    // Back and outside taps are ignored while an export runs; turning off the platform width lets
    // the 0.94 fraction below set the width.
    Dialog({ if (!busy) onDismiss() }, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            Modifier.fillMaxWidth(0.94f).heightIn(max = 680.dp).imePadding(),
            shape = RoundedCornerShape(8.dp),
            color = backgroundCard,
            border = BorderStroke(1.dp, cardBorder)
        ) {
            BoxWithConstraints(
                Modifier.fillMaxSize()
            ) {
                // getBottom returns pixels, so the keyboard counts as open once the IME inset
                // passes 80 px.
                val keyboard = WindowInsets.ime.getBottom(LocalDensity.current) > 80
                // The Surface caps height at 680dp, so the height test is false only at the full
                // cap; a window at least 620dp wide with the keyboard closed gets the side-by-side
                // row.
                val column = keyboard || maxWidth < 620.dp || maxHeight < 680.dp
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("导出文件", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Text("选择云端文件压缩到本地", color = Color(0xFF94A3B8), fontSize = 12.sp)
                        }
                        IconButton(onClick = { if (!busy) onDismiss() }) {
                            Icon(Icons.Default.Close, "关闭", tint = Color.White)
                        }
                    }
                    // Stacked layout puts the settings above the list; otherwise the list fills
                    // the left and the settings take a fixed 300dp column on the right.
                    if (column) Column(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Settings(filename, { filename = it }, prefix, { prefix = it }, manifest, { manifest = it })
                        FileSelector(
                            files,
                            selected,
                            names,
                            { names = it },
                            selected.size,
                            totalBytes,
                            error,
                            retry,
                            busy,
                            { retry++ },
                            {
                                // Toggle: an id already selected is removed, any other id is
                                // added.
                                selected = if (it in selected) selected - it
                                else selected + it
                            },
                            { selected = it },
                            loading,
                            Modifier
                                .weight(1f)
                                .fillMaxSize()
                        )
                    } else Row(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        FileSelector(
                            files,
                            selected,
                            names,
                            { names = it },
                            selected.size,
                            totalBytes,
                            error,
                            retry,
                            busy,
                            { retry++ },
                            {
                                selected = if (it in selected) selected - it
                                else selected + it
                            },
                            { selected = it },
                            loading,
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                        )
                        Settings(
                            filename,
                            { filename = it },
                            prefix,
                            { prefix = it },
                            manifest,
                            { manifest = it },
                            Modifier
                                .width(300.dp)
                                .fillMaxHeight()
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Button({ if (!busy) onDismiss() }, Modifier.weight(1f)) { Text("取消") }
                        val enabled = !busy && valid
                        Button(
                            {
                                // busy is set before the coroutine starts, so the buttons and
                                // dismissal lock at once and no second export can be started.
                                busy = true; error = ""
                                scope.launch {
                                    // runCatching turns any exception from the export call into
                                    // the onFailure branch, whose message becomes the error text.
                                    runCatching {
                                        UnifiedAppApi.exportChatFiles(
                                            prefs,
                                            conversationId,
                                            UnifiedAppApi.ChatExportRequest(
                                                selected.toList(),
                                                filename,
                                                prefix.split(',')
                                                    .map { it.trim() }
                                                    .filter { it.isNotEmpty() },
                                                manifest,
                                                names
                                            )
                                        )
                                    }.onSuccess { result ->
                                        if (prefs.appAccountSession?.user?.id == userId) {
                                            // If the account changed, nothing is written and
                                            // neither onExported nor an error runs; only busy is
                                            // reset.
                                            val saved = runCatching { context.contentResolver.openOutputStream(
                                                result.uri,
                                                "w"
                                            )?.use { result.bytes.inputStream().copyTo(it) } }.getOrNull()
                                            // copyTo returns the number of bytes written, and
                                            // saved is null when no stream could be opened or the
                                            // write failed. In a short write and a null result the
                                            // counts differ, so the error is shown instead of
                                            // onExported.
                                            if (saved == result.bytes.size.toLong()) onExported()
                                            else error = "文件保存未完成"
                                        }
                                    }.onFailure { error = it.message.orEmpty() }
                                    // Runs after either branch, so the buttons unlock after both
                                    // success and failure.
                                    busy = false
                                }
                            },
                            Modifier.weight(1f),
                            enabled = enabled
                        ) { Text(if (busy) "更新中" else "开始导出") }
                    }
                }
            }
        }
    }
    // A second dialog shows while preview holds a file, and both closing paths clear it.
    preview?.let { file ->
        Dialog({ preview = null }, DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(
                Modifier.fillMaxWidth(0.94f),
                shape = RoundedCornerShape(8.dp),
                color = backgroundCard
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(file.name, Modifier.weight(1f), color = Color.White)
                    IconButton(onClick = { preview = null }) {
                        Icon(Icons.Default.Close, "关闭", tint = Color.White)
                    }
                }
            }
        }
    }
}

/** The archive settings: its name, the name prefixes (comma separated) and the manifest switch. */
@Composable
private fun Settings(
    filename: String,
    onFilenameChange: (String) -> Unit,
    prefix: String,
    onPrefixChange: (String) -> Unit,
    manifest: Boolean,
    onManifestChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // The fields are controlled: each shows the value passed in, and edits reach the dialog only
    // through the callbacks.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(filename, onFilenameChange, Modifier.fillMaxWidth(), label = { Text("ZIP 文件名") }, singleLine = true)
        OutlinedTextField(prefix, onPrefixChange, Modifier.fillMaxWidth(), label = { Text("文件名前缀") }, singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(manifest, onManifestChange)
            Text("附带提示词与参数清单", color = textPrimary, fontSize = 13.sp)
        }
    }
}

/**
 * The file list: type filter, select-all, the rows (ChatFileExportLazyColumn), the selected count
 * and size, and a load error with its retry. Selection and names stay the dialog's; the filter,
 * paging, renaming and image preview are the list's own.
 */
@Composable
private fun FileSelector(
    files: List<UnifiedAppApi.ChatExportFile>,
    selected: Set<String>,
    names: Map<String, String>,
    onNamesChange: (Map<String, String>) -> Unit,
    selectedCount: Int,
    totalBytes: Long,
    error: String,
    retry: Int,
    busy: Boolean,
    onRetry: () -> Unit,
    onToggle: (String) -> Unit,
    onSelect: (Set<String>) -> Unit,
    loading: Boolean,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Built once from the context and reused for the token lookup, the rows and the preview.
    val prefs = remember { PreferencesManager(context) }
    // Starts on the all-files option with 20 rows; both states go to ChatFileExportFilterOption,
    // so choosing a type can also change the row count.
    val filter = remember { mutableStateOf("全部") }
    val loadedCount = remember { mutableIntStateOf(20) }
    val editing = remember { mutableStateOf<String?>(null) }
    val preview = remember { mutableStateOf<UnifiedAppApi.ChatExportFile?>(null) }
    val token = remember { mutableStateOf("") }
    // The token only serves the image thumbnails and preview; a failed lookup leaves it empty.
    LaunchedEffect(retry) { token.value = runCatching { UnifiedAppApi.accessToken(prefs) }.getOrDefault("") }
    val filteredFiles = files.filter {
        filter.value == "全部" || when {
            it.mediaType.startsWith("image/") -> filter.value == "图片"
            it.mediaType.startsWith("video/") -> filter.value == "视频"
            else -> filter.value == "其他"
        }
    }
    // With 45 matching files and loadedCount at 20, only the first 20 are listed, and
    // filteredFiles goes to the rows alongside.
    val visibleFiles = filteredFiles.take(loadedCount.intValue)
    // Built again on each composition so that reading it gives this composition's selection.
    val selectedState = WriteThroughState(selected, onSelect)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Checked only if at least one row is visible and every visible row is selected;
            // filtered-out and not yet shown files are not counted.
            Checkbox(
                visibleFiles.isNotEmpty() && visibleFiles.all { it.id in selected },
                ChatFileExportSelectAll(visibleFiles, selectedState),
                enabled = !busy && !loading
            )
            Text("全选", color = textPrimary, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            listOf("全部", "图片", "视频", "其他").forEach { option ->
                TextButton(
                    ChatFileExportFilterOption(option, filter, loadedCount),
                    enabled = !busy,
                    contentPadding = PaddingValues(horizontal = 6.dp),
                    content = { ChatFileExportOptionLabel(option, filter).invoke(this) }
                )
            }
        }
        // Divides by 1,048,576, so 5,242,880 bytes show as 5.0 MB; format uses the default locale.
        Text("已选 $selectedCount 个 · ${"%.1f".format(totalBytes / 1048576.0)} MB", color = textSecondary, fontSize = 11.sp)
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // busy, loading and files go in with no-op writes, so any write through them is dropped;
        // writes to names reach onNamesChange.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            content = ChatFileExportLazyColumn(
                visibleFiles, filteredFiles, selectedState, preview, editing, WriteThroughState(busy) {}, token,
                context, prefs, WriteThroughState(names, onNamesChange), WriteThroughState(loading) {},
                WriteThroughState(files) {}, loadedCount
            )
        )
        // The retry button shows only with a non-blank error and stays disabled during an export.
        if (error.isNotBlank()) {
            Text(error, color = accentRed, fontSize = 12.sp)
            TextButton(onRetry, enabled = !busy, content = fileExportRetryButtonLabel)
        }
    }
    // This preview comes from the list's own state and is closed through ClearPreviewAction on
    // that same state.
    preview.value?.let { file ->
        Dialog(ClearPreviewAction(preview)) {
            Surface(shape = RoundedCornerShape(8.dp), color = backgroundCard) {
                ExportFilePreview(preview, context, prefs, file, token)
            }
        }
    }
}

/** A state over the dialog's value whose writes go to the dialog's callback. */
private class WriteThroughState<T>(private val current: T, private val onChange: (T) -> Unit) : MutableState<T> {
    /**
     * Reads always return the value captured at construction; a write only calls onChange, so a
     * read right after a write still returns the old value until recomposition builds a new
     * instance.
     */
    override var value: T
        get() = current
        set(value) = onChange(value)

    /**
     * Destructuring yields the captured value and the callback, so val (v, set) = state works as
     * with any MutableState.
     */
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = onChange
}
