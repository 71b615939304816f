/*
 * Renders the rows of a chat-file export list into a LazyListScope, so an instance can serve as
 * the content of a lazy list. The caller passes two lists: visibleFiles, which are the rows drawn,
 * and filteredFiles, which sizes the load-more step. It also passes MutableState holders that each
 * row reads and writes back to, changing selection, preview, the rename target and names. After
 * the rows, at most one of two empty-state items is added, chosen by loading and files, and a
 * load-more button raises loadedCount in steps of 30. Every interactive control is disabled while
 * busy is true.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary

/**
 * Implements Function1<LazyListScope, Unit>, so a value of this type can be used where a
 * LazyListScope content block is expected. All state belongs to the caller and is only read or
 * assigned here.
 */
internal class ChatFileExportLazyColumn(
    private val visibleFiles: List<UnifiedAppApi.ChatExportFile>,
    private val filteredFiles: List<UnifiedAppApi.ChatExportFile>,
    private val selected: MutableState<Set<String>>,
    private val preview: MutableState<UnifiedAppApi.ChatExportFile?>,
    private val editing: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val token: MutableState<String>,
    private val context: Context,
    private val prefs: PreferencesManager,
    private val names: MutableState<Map<String, String>>,
    private val loading: MutableState<Boolean>,
    private val files: MutableState<List<UnifiedAppApi.ChatExportFile>>,
    private val loadedCount: MutableIntState
) : Function1<LazyListScope, Unit> {
    override fun invoke(
        listScope: LazyListScope
    ) {
        // Rows are keyed by file id, so each row's remembered lambdas stay with the same file when
        // the list is filtered or reordered. Duplicate ids in visibleFiles make Compose throw.
        listScope.items(visibleFiles, key = { it.id }) { file ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The lambda reads selected.value when it is called, not when it is created. For
                // example, checking "a" on {"b"} gives {"a","b"}, unchecking it gives {"b"} again,
                // and removing an id that is not there changes nothing.
                val onCheckedChange = remember(selected, file) {
                    { checked: Boolean ->
                        selected.value = if (checked) selected.value + file.id else selected.value - file.id
                    }
                }
                Checkbox(
                    checked = selected.component1().contains(file.id),
                    onCheckedChange = onCheckedChange,
                    enabled = !busy.component1()
                )
                // Only image files can be previewed, and only once a token is available
                val canPreview = file.mediaType.startsWith("image/") && token.component1().isNotBlank()
                // This only assigns the file to preview; nothing in this class draws the preview
                // itself.
                val onPreview = remember(preview, file) { { preview.value = file } }
                Surface(
                    modifier = Modifier.size(50.dp).clickable(enabled = canPreview, onClick = onPreview),
                    shape = RoundedCornerShape(5.dp),
                    border = BorderStroke(1.dp, cardBorder)
                ) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // The thumbnail shows only the media subtype, so "image/png" shows as
                        // "png". A type with no slash is shown whole, because substringAfter
                        // returns the full string when the delimiter is missing.
                        Text(
                            text = file.mediaType.substringAfter('/'),
                            color = textSecondary,
                            fontSize = 9.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                Spacer(modifier = Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // Only the row whose id equals editing shows a text field, so at most one row
                    // is in rename mode at a time.
                    if (editing.component1() == file.id) {
                        // Each keystroke stores a new map with this file's entry replaced and
                        // every other entry kept.
                        val onRename = remember(names, file) {
                            { value: String -> names.value = names.value + (file.id to value) }
                        }
                        OutlinedTextField(
                            value = names.component1()[file.id] ?: "",
                            onValueChange = onRename,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.component1(),
                            singleLine = true
                        )
                    } else {
                        Text(
                            text = names.component1()[file.id] ?: "",
                            color = textPrimary,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Converts bytes to mebibytes with one decimal, so 1572864 / 1048576 gives
                    // "1.5". String.format uses the default locale, so the decimal separator may
                    // be a comma.
                    val sizeMb = "%.1f".format(file.sizeBytes / 1048576.0)
                    Text(
                        text = file.mediaType.substringAfter('/') + " \u00b7 " + sizeMb + " MB",
                        color = textSecondary,
                        fontSize = 11.sp
                    )
                }
                // Tapping the button on the row being edited clears editing and closes the field.
                // Tapping it on another row moves editing to that row.
                val onToggleEditing = remember(editing, file) {
                    { editing.value = if (editing.value == file.id) null else file.id }
                }
                IconButton(
                    onClick = onToggleEditing,
                    modifier = Modifier.size(36.dp),
                    enabled = !busy.component1()
                ) {
                    Icon(imageVector = Icons.Default.Edit, contentDescription = "重命名", tint = textSecondary)
                }
            }
        }
        // Shown only after loading has finished and the unfiltered files list is empty, so nothing
        // appears while a load is still running.
        if (!loading.component1() && files.component1().isEmpty()) {
            listScope.item {
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp, horizontal = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = "该会话暂无可导出的文件", color = textSecondary, fontSize = 12.sp)
                    Text(text = "这里仅显示发送者或 AI 上传到会话 MinIO 路径的媒体文件。", color = textSecondary, fontSize = 10.sp)
                }
            }
        }
        // Here files exist but the filter matches none of them. This item and the previous one
        // exclude each other through files.isEmpty().
        if (!loading.component1() && !files.component1().isEmpty() && filteredFiles.isEmpty()) {
            listScope.item {
                Box(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                    Text(text = "没有匹配文件", color = textSecondary, fontSize = 12.sp)
                }
            }
        }
        // The button stays while loadedCount is below filteredFiles.size. Each tap adds 30 and
        // clamps the result, so 60 of 75 becomes 75 instead of 90, and then the button disappears.
        if (loadedCount.component1() < filteredFiles.size) {
            listScope.item {
                Box(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                    TextButton(onClick = {
                        loadedCount.intValue = (loadedCount.intValue + 30).coerceAtMost(filteredFiles.size)
                    }, enabled = !busy.component1()) {
                        Text("加载更多", fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
