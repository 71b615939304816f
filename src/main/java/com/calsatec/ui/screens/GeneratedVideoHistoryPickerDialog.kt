package com.calsatec.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Picks finished videos of the history as references; 确定 hands the chosen ones over in list order. */
@Composable
internal fun GeneratedVideoHistoryPickerDialog(
    videos: List<GeneratedVideoReferenceEntry>,
    onDismiss: () -> Unit,
    onSelected: (List<GeneratedVideoReferenceEntry>) -> Unit,
) {
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("从生成历史选择") },
        text = {
            if (videos.isEmpty()) Text("暂无已完成的视频", color = textTertiary)
            LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = GeneratedVideoHistoryPickerItems(videos, selectedIds))
        },
        confirmButton = {
            TextButton(onClick = SelectedVideosConfirm(onSelected, videos, selectedIds), enabled = selectedIds.value.isNotEmpty()) {
                Text("确定", color = if (selectedIds.value.isNotEmpty()) accentGreen else textTertiary)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/** One row of the history video picker: the first frame, the title and prompt, and a check that toggles the video. */
internal fun GeneratedVideoItemContent(
    videos: List<GeneratedVideoReferenceEntry>,
    selectedIds: MutableState<Set<String>>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val video = videos[index]
    val selected = video.id in selectedIds.value
    val toggle = { selectedIds.value = if (selected) selectedIds.value - video.id else selectedIds.value + video.id }
    val thumbnail by produceState<Bitmap?>(null, video.localPath) {
        value = withContext(Dispatchers.IO) { HistoryVideoThumbnailLoader(video.localPath).invoke(this) }
    }
    Row(Modifier.fillMaxWidth().clickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Checkbox(checked = selected, onCheckedChange = { toggle() })
        thumbnail?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.size(56.dp), contentScale = ContentScale.Crop) }
        Column(Modifier.weight(1f)) {
            Text(video.title, color = textPrimary, fontSize = 13.sp, maxLines = 1)
            if (video.description.isNotBlank()) Text(video.description, color = textSecondary, fontSize = 11.sp, maxLines = 2)
        }
    }
}
