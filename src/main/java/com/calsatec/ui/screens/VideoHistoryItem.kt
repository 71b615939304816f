/*
 * Renders one generated-video history entry as a HistoryCard. The card's title is the prompt, or a
 * fixed label when the prompt is blank, and its status text and red flag come from video.status.
 * That status string decides everything shown: progress and status message while pending or
 * processing, error text when failed, and which action buttons appear. The credit cost shows only
 * when it is positive. The row keeps no state and only calls the handlers it is given.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.model.GeneratedVideo
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.textSecondary

/** One motion-transfer history row (VideoHistoryListContent): prompt, state and progress, and its actions. */
@Composable
internal fun VideoHistoryItem(
    video: GeneratedVideo,
    onPlay: () -> Unit,
    onStop: () -> Unit,
    onFetch: () -> Unit,
    onReupload: () -> Unit,
    onDelete: () -> Unit,
) {
    // Both pending and processing count as running, which shows the progress bar, the status
    // message and the Stop button; every other status hides them.
    val running = video.status == "pending" || video.status == "processing"
    // Any status not listed here, including processing or an unknown value, reads as still
    // generating.
    val statusText = when (video.status) {
        "completed" -> "已完成"
        "failed" -> "失败"
        "cancelled" -> "已停止"
        "pending" -> "排队中"
        else -> "生成中"
    }
    HistoryCard(video.prompt.ifBlank { "动作迁移" }, statusText, video.status == "failed") {
        if (running) {
            // The indicator reads the progress lambda itself; Material 3 expects the value as a
            // fraction from 0 to 1.
            LinearProgressIndicator(progress = { video.progress }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
            video.statusMessage?.let { Text(it, color = textSecondary, fontSize = 11.sp) }
        }
        if (video.status == "failed") video.errorMessage?.let { Text(it, color = accentRed, fontSize = 11.sp) }
        if (video.chargedCredits > 0.0) Text("消耗 ${video.chargedCredits} 积分", color = textSecondary, fontSize = 11.sp)
        Row {
            // Play needs both a completed status and a non-blank result path, so a completed entry
            // without a file offers no Play.
            if (video.status == "completed" && !video.resultVideoPath.isNullOrBlank()) TextButton(onClick = onPlay) { Text("播放", fontSize = 12.sp) }
            if (running) TextButton(onClick = onStop) { Text("停止", fontSize = 12.sp) }
            // Fetching the result again needs a task id, so a failed entry with a blank taskId
            // offers only Resubmit and Delete.
            if (video.status == "failed" && video.taskId.isNotBlank()) TextButton(onClick = onFetch) { Text("重新获取结果", fontSize = 12.sp) }
            if (video.status == "failed" || video.status == "cancelled") TextButton(onClick = onReupload) { Text("重新提交", fontSize = 12.sp) }
            // Delete is offered in every state, running entries included.
            TextButton(onClick = onDelete) { Text("删除", color = accentRed, fontSize = 12.sp) }
        }
    }
}
