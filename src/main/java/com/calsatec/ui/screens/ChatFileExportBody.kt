/*
 * Builds the body of a dialog that lets the user pick chat attachments, rename or preview them,
 * and export them into one ZIP file. The caller owns every piece of mutable state and passes it in
 * as MutableState holders, so selection, filter, loaded count, preview target, rename target,
 * error and busy flag all outlive this body. Derived values such as the visible and filtered
 * lists, the byte total and validity come in as plain values that the caller computes. Pressing
 * export launches a coroutine on the supplied scope that sets busy, calls
 * UnifiedAppApi.exportChatFiles with the current values, clears busy, and then either dismisses or
 * stores the failure text.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import com.calsatec.ui.theme.accent
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.bgInput
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns a composable lambda instead of being composable itself, so every parameter is captured
 * when it is called. Plain values such as visibleFiles, totalBytes and valid stay fixed inside the
 * returned lambda, while the MutableState holders are read live. The caller therefore has to call
 * it again for new derived values to show.
 */
internal fun chatFileExportBody(
    filename: MutableState<String>,
    prefix: MutableState<String>,
    visibleFiles: List<UnifiedAppApi.ChatExportFile>,
    filteredFiles: List<UnifiedAppApi.ChatExportFile>,
    totalBytes: Long,
    attempt: MutableState<Int>,
    busy: MutableState<Boolean>,
    manifest: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    loading: MutableState<Boolean>,
    filter: MutableState<String>,
    loadedCount: MutableIntState,
    preview: MutableState<UnifiedAppApi.ChatExportFile?>,
    editing: MutableState<String?>,
    token: MutableState<String>,
    context: Context,
    prefs: PreferencesManager,
    names: MutableState<Map<String, String>>,
    files: MutableState<List<UnifiedAppApi.ChatExportFile>>,
    error: MutableState<String>,
    onDismiss: () -> Unit,
    valid: Boolean,
    scope: CoroutineScope,
    conversationId: String,
    account: String,
    onExported: () -> Unit
): @Composable () -> Unit {
    // The state holders are read through .value inside composition, so any write to them from the
    // caller or from the callbacks below recomposes this body.
    return {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("整理与导出", color = textPrimary, fontSize = 18.sp)
            OutlinedTextField(
                filename.value,
                { filename.value = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                label = { Text("ZIP 文件名") },
                singleLine = true
            )
            OutlinedTextField(
                prefix.value,
                { prefix.value = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                label = { Text("文件名前缀") },
                singleLine = true
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    manifest.value,
                    { manifest.value = it },
                    enabled = !busy.value
                )
                Text("附带提示词与参数清单", color = textPrimary, fontSize = 13.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows checked only when the visible list is non-empty and every visible id is
                // selected; without the isNotEmpty guard, all() on an empty list would return
                // true. Toggling touches only visible ids, so selections hidden by the filter
                // survive. For example, with selected {a, x} and visible [a, b], checking gives
                // {a, x, b} and unchecking gives {x}.
                Checkbox(
                    visibleFiles.isNotEmpty() && visibleFiles.all {
                        selected.value.contains(it.id)
                    },
                    { checked ->
                        selected.value = if (checked) {
                            // Adding a list to a Set gives a union, so ids that are already
                            // selected do not create duplicates.
                            selected.value + visibleFiles.map { file -> file.id }
                        } else {
                            selected.value - visibleFiles.map { file -> file.id }.toSet()
                        }
                    },
                    enabled = !busy.value && !loading.value
                )
                Text("全选", color = textPrimary, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                // Each category button sets the filter and resets loadedCount to 0, even when the
                // same category is pressed again. These buttons are disabled only while busy, not
                // while loading.
                listOf("全部", "图片", "视频", "其他").forEach { value ->
                    TextButton(
                        onClick = {
                            filter.value = value
                            loadedCount.intValue = 0
                        },
                        modifier = Modifier.height(32.dp),
                        enabled = !busy.value,
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
                    ) { Text(value) }
                }
            }
            // Shows how many rows are currently rendered against how many match the filter, for
            // example "已显示 20 / 57 个".
            Text(
                "已显示 ${visibleFiles.size} / ${filteredFiles.size} 个",
                color = textSecondary,
                fontSize = 11.sp
            )
            if (loading.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // weight with fill = false lets the list shrink inside the column, and heightIn keeps
            // it between 80 and 270 dp, so the warning, error and button rows below stay in the
            // layout.
            LazyColumn(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .heightIn(min = 80.dp, max = 270.dp)
            ) {
                // Rows are keyed by file id, and LazyColumn requires these keys to be unique
                // within visibleFiles.
                items(visibleFiles, key = { it.id }) { file ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            selected.value.contains(file.id),
                            { checked ->
                                selected.value = if (checked) {
                                    selected.value + file.id
                                } else {
                                    selected.value - file.id
                                }
                            },
                            enabled = !busy.value
                        )
                        Box(
                            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp))
                                .background(bgInput)
                                .clickable { preview.value = file },
                            contentAlignment = Alignment.Center
                        ) {
                            // Relative paths are resolved against the server with the current token
                            val thumbnailUrl = file.thumbnailUrl
                                .takeIf { it.isNotBlank() }
                                ?.let {
                                    // Values that start with "http", which covers https, are used
                                    // as they are. A blank thumbnailUrl becomes null and falls
                                    // through to the type icon.
                                    if (it.startsWith("http")) {
                                        it
                                    } else {
                                        UnifiedAppApi.getFullUrl(token.value, it)
                                    }
                                }
                            if (thumbnailUrl != null) {
                                AsyncImage(
                                    model = ImageRequest.Builder(context).data(thumbnailUrl).build(),
                                    contentDescription = null,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.fillMaxSize()
                                )
                            } else {
                                Icon(file.fileIcon(), null, tint = accent)
                            }
                            // The small type badge is drawn in the thumbnail's bottom-end corner
                            // only when typeText is not blank.
                            file.typeText.takeIf { it.isNotBlank() }?.let { label ->
                                Box(
                                    modifier = Modifier.align(Alignment.BottomEnd)
                                        .background(Color.Black.copy(alpha = 0.72f))
                                        .padding(horizontal = 2.dp)
                                ) {
                                    Text(label, color = Color.White, fontSize = 8.sp)
                                }
                            }
                        }
                        // The name column opens the same preview as the thumbnail, so either tap
                        // target sets preview to this file.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 8.dp)
                                .clickable { preview.value = file }
                        ) {
                            Text(
                                file.displayName(),
                                color = textPrimary,
                                fontSize = 13.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Joins duration and resolution, adding a separating space only when
                            // both are present. For example, durationText "00:12" and resolution
                            // "1920x1080" give "时长 00:12 1920x1080". Files without video metadata
                            // fall back to their asset description when it is not blank.
                            if (file.hasVideoMeta()) {
                                Text(
                                    buildString {
                                        if (file.durationText.isNotBlank()) {
                                            append("时长 ")
                                            append(file.durationText)
                                        }
                                        if (file.displayResolution().isNotBlank()) {
                                            if (isNotEmpty()) append(" ")
                                            append(file.displayResolution())
                                        }
                                    },
                                    color = textSecondary,
                                    fontSize = 10.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            } else if (file.assetDescription.isNotBlank()) {
                                Text(
                                    file.assetDescription,
                                    color = textSecondary,
                                    fontSize = 10.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                        // fileSpaceText formats the byte count of the row's file.
                        Text(
                            fileSpaceText(file.fileSize),
                            color = textSecondary,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(end = 4.dp)
                        )
                        // Records only the id of the file to rename in the shared editing holder,
                        // and is disabled while an export runs.
                        IconButton(
                            onClick = { editing.value = file.id },
                            modifier = Modifier.size(38.dp),
                            enabled = !busy.value
                        ) {
                            Icon(
                                Icons.Filled.Edit,
                                contentDescription = "重命名",
                                tint = accent,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }
                }
            }
            // The warning appears when more than 100 files are selected or the total exceeds 256
            // MiB (268,435,456 bytes). For example, 101 small files or 300 MB of selections
            // trigger it. It only shows a message; whether export is allowed depends on the valid
            // flag from the caller.
            if (selected.value.size > 100 || totalBytes > 256L * 1024 * 1024) {
                Text("每次最多100个文件、256MB，请分批导出", color = accentRed, fontSize = 12.sp)
            }
            if (error.value.isNotBlank()) {
                Text(error.value, color = accentRed, fontSize = 12.sp)
                // Retry is offered only when no files were loaded. Incrementing attempt is the
                // only signal this body sends for another load.
                if (files.value.isEmpty()) {
                    TextButton(onClick = { attempt.value++ }) { Text("重试") }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Converts bytes to MiB with one decimal, so 5,242,880 bytes shows "5.0 MB".
                Text(
                    "已选 ${selected.value.size} 个\n${"%.1f".format(totalBytes / 1048576.0)} MB",
                    modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                    color = textSecondary,
                    fontSize = 11.sp
                )
                // Cancel is disabled during export, so the dialog cannot be dismissed while the
                // request is running.
                TextButton(onClick = onDismiss, enabled = !busy.value) { Text("取消") }
                // Export is enabled only when the caller says the selection is valid, nothing is
                // busy or loading, and the ZIP name is not blank.
                Button(
                    onClick = {
                        scope.launch {
                            // Setting busy first disables the inputs and this button, which
                            // prevents a second launch while the first request runs. The old error
                            // is cleared so a stale message does not stay on screen during the
                            // retry.
                            busy.value = true
                            error.value = ""
                            // Every value is read when the coroutine runs, not when the body was
                            // built. It passes the full file list and the rename map together with
                            // the selected id set, and uses prefs.token for authentication.
                            val message = UnifiedAppApi.exportChatFiles(
                                prefs.token,
                                conversationId,
                                account = account,
                                selected = selected.value,
                                outputFileName = filename.value,
                                fileNamePrefix = prefix.value,
                                includeManifest = manifest.value,
                                files = files.value,
                                names = names.value
                            )
                            // Busy is cleared before the result is handled, so a failure leaves
                            // the controls editable again for another try.
                            busy.value = false
                            // On success the dialog is dismissed first and onExported runs after
                            // it.
                            message.onSuccess {
                                onDismiss()
                                onExported()
                            }.onFailure {
                                // When the exception has no message, a generic export-failed text
                                // is shown instead.
                                error.value = it.message ?: "导出失败"
                            }
                        }
                    },
                    enabled = valid && !busy.value &&
                            !loading.value && filename.value.isNotBlank(),
                ) { Text(if (busy.value) "导出中" else "导出") }
            }
        }
    }
}
