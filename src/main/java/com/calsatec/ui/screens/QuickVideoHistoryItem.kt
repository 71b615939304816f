/*
 * Renders one row of the quick-video history. QuickVideoHistoryItem turns the shot's status string
 * into a label and picks the error text and action buttons. It hands the title, the label and an
 * added-count badge to HistoryCard, which draws the shared framed card with that header row above
 * the row-specific content. The caller supplies the running flag, the batch and every action as
 * callbacks. Nothing is stored here, so each recomposition rebuilds the row from the entry it is
 * given.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary

/** One quick-video history row: name, prompt, state and progress, and the row's actions. */
@Composable
internal fun QuickVideoHistoryItem(
    entry: QuickVideoHistoryEntry,
    batch: VideoGenerationBatch?,
    addedCount: Int,
    isRunning: Boolean,
    onPlay: () -> Unit,
    onDownload: () -> Unit,
    onAddToDrama: () -> Unit,
    onAddToLibrary: () -> Unit,
    onRename: () -> Unit,
    onEdit: () -> Unit,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
) {
    val shot = entry.shot
    // Any status not listed, processing included, falls to the in-progress label 生成中.
    val statusText = when (shot.status) {
        "completed" -> "已完成"
        "failed" -> "失败"
        "queued" -> "排队中"
        "submitting" -> "提交中"
        "downloading" -> "下载中"
        else -> "生成中"
    }
    // A blank shot title falls back to the project title. The badge lambda adds the added-count
    // text only when addedCount is above zero, so 0 leaves the header with just title and status.
    HistoryCard(shot.title.ifBlank { entry.projectTitle }, statusText, shot.status == "failed", { if (addedCount > 0) Text("已加入 $addedCount 处", color = textSecondary, fontSize = 11.sp) }) {
        Text(shot.visualPrompt, color = textSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text("${shot.ratio} · ${videoParameterLabel(shot.resolution)} · ${shot.durationSeconds}秒", color = textSecondary, fontSize = 11.sp)
        // Either condition alone shows the bar; for example, isRunning true with status completed
        // still shows it.
        if (isRunning || shot.status in setOf("queued", "submitting", "processing", "downloading")) {
            LinearProgressIndicator(progress = { shot.progress }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
        }
        // The shot's own message wins. Only when it is blank is the batch's lastMessage used, and
        // only if the batch status is failed; otherwise, or with a null batch, the result is
        // empty.
        val error = shot.errorMessage.ifBlank { batch?.lastMessage.orEmpty().takeIf { batch?.status == "failed" }.orEmpty() }
        // Shown only for failed shots, so an error string left on a shot in any other state stays
        // hidden.
        if (shot.status == "failed" && error.isNotBlank()) Text(error, color = accentRed, fontSize = 11.sp)
        Row {
            // Play, save and add-to-library need a finished file. A completed shot with a blank
            // path gets only the edit, rename and delete buttons.
            if (shot.status == "completed" && shot.resultVideoPath.isNotBlank()) {
                TextButton(onClick = onPlay) { Text("播放", fontSize = 12.sp) }
                TextButton(onClick = onDownload) { Text("保存", fontSize = 12.sp) }
                TextButton(onClick = onAddToLibrary) { Text("加入视频库", fontSize = 12.sp) }
            }
            if (shot.status == "failed") TextButton(onClick = onRetry) { Text("重试", fontSize = 12.sp) }
            TextButton(onClick = onEdit) { Text("编辑", fontSize = 12.sp) }
            TextButton(onClick = onRename) { Text("重命名", fontSize = 12.sp) }
            TextButton(onClick = onDelete) { Text("删除", color = accentRed, fontSize = 12.sp) }
        }
    }
}

/** The card of a history row (quick video, motion transfer): title and state on top, then [content]. */
@Composable
internal fun HistoryCard(title: String, statusText: String, failed: Boolean, badges: @Composable RowScope.() -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    // Outer padding comes before the background, so the 4dp gap between cards stays unpainted. The
    // padding after the border insets the content 12dp inside the frame.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(cardBackground, RoundedCornerShape(12.dp))
            .border(1.dp, cardBorder, RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // weight with fill = false lets a long title shrink and ellipsize, leaving room for
            // the status and badges. A short title keeps its natural width.
            Text(title, color = textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            Text(statusText, color = if (failed) accentRed else accentGreen, fontSize = 12.sp)
            badges()
        }
        content()
    }
}
