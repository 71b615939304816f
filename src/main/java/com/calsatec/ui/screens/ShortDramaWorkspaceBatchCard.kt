/*
 * Renders one card for a video generation batch: its name, shot count, model and status, followed
 * by action buttons that depend on that status. The card shares state with its caller through
 * MutableState sets of selected, running and merging batch ids, plus a merge message and the shot
 * to play. Before launching executor work in the given scope, it adds the batch id to the matching
 * set, which disables that button. After the work, it passes the returned workspace to
 * onWorkspaceChanged and removes the id. Unfinished batches offer generate and retry actions,
 * while completed ones offer selection, playback and merge.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.data.VideoBatchExecutor
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import com.calsatec.ui.theme.AccentRed
import com.calsatec.ui.theme.CardBackground
import com.calsatec.ui.theme.CardBorder
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.Purple800
import com.calsatec.ui.theme.TextPrimary
import com.calsatec.ui.theme.TextTertiary

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws a single batch. All the mutable state is owned by the caller, so several cards can read
 * and update the same id sets.
 */
@Composable
private fun BatchGroupCard(
    batch: VideoGenerationBatch,
    selectedBatchIds: MutableState<Set<String>>,
    runningBatchIds: MutableState<Set<String>>,
    scope: CoroutineScope,
    executor: VideoBatchExecutor,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    project: VideoProject,
    playingShot: MutableState<StoryboardShot?>,
    mergingBatchIds: MutableState<Set<String>>,
    mergeMessage: MutableState<String>,
    swipeModifier: Modifier
) {
    // swipeModifier comes first in the chain, so the caller's modifiers wrap the outside of the
    // clipped, bordered and padded card.
    Column(
        modifier = swipeModifier
            .clip(RoundedCornerShape(11.dp))
            .background(CardBackground)
            .border(1.dp, CardBorder, RoundedCornerShape(11.dp))
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only completed batches get a checkbox. Each toggle builds a new Set with + or -, and
            // assigning a new instance is what updates the state. Adding an id that is already
            // present leaves the set unchanged.
            if (batch.status == "completed") {
                Checkbox(
                    checked = selectedBatchIds.value.contains(batch.id),
                    onCheckedChange = {
                        selectedBatchIds.value = if (it) selectedBatchIds.value + batch.id else selectedBatchIds.value - batch.id
                    },
                    colors = CheckboxDefaults.colors(checkedColor = Purple700)
                )
            }
            // weight(1f) gives this column the leftover row width, which keeps the status label at
            // the right edge. The subtitle is limited to one ellipsized line, and a blank
            // modelName falls back to a placeholder label.
            Column(modifier = Modifier.weight(1f)) {
                Text(batch.name, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "${batch.shotIds.size} 个分镜 · ${batch.modelName.ifBlank { "未记录模型" }}",
                    color = TextTertiary,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The status string is mapped to its label and colour by batchStatusText and
            // batchStatusColor.
            Text(batchStatusText(batch.status), color = batchStatusColor(batch.status), fontSize = 11.sp)
        }
        if (batch.status != "completed") {
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // runningThis is read during composition and drives the enabled flag and the
                // label. onClick re-checks the live set, because a second click can arrive before
                // recomposition has disabled the button.
                val runningThis = runningBatchIds.value.contains(batch.id)
                Button(
                    onClick = {
                        if (!runningBatchIds.value.contains(batch.id)) {
                            // The id is added before launching, so the button disables at once,
                            // and it is removed only after runQueuedShots returns and its
                            // workspace has been handed on. For example, with {"a"} running,
                            // clicking batch "b" gives {"a","b"}, which returns to {"a"} when it
                            // finishes.
                            runningBatchIds.value = runningBatchIds.value + batch.id
                            scope.launch {
                                onWorkspaceChanged(executor.runQueuedShots(batchId = batch.id).workspace)
                                runningBatchIds.value = runningBatchIds.value - batch.id
                            }
                        }
                    },
                    modifier = Modifier.weight(1f).height(36.dp),
                    enabled = !runningThis,
                    shape = RoundedCornerShape(9.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Purple700),
                    contentPadding = PaddingValues(horizontal = 8.dp)
                ) { Text(if (runningThis) "执行中..." else "开始生成", fontSize = 11.sp) }
                // Retry appears only for "failed" or "partial" batches. It uses the same running
                // set as the generate button, so while either action runs, both buttons are
                // disabled.
                if (batch.status == "failed" || batch.status == "partial") {
                    Button(
                        onClick = {
                            if (!runningBatchIds.value.contains(batch.id)) {
                                runningBatchIds.value = runningBatchIds.value + batch.id
                                scope.launch {
                                    onWorkspaceChanged(executor.retryFailed(batch.id).workspace)
                                    runningBatchIds.value = runningBatchIds.value - batch.id
                                }
                            }
                        },
                        modifier = Modifier.weight(1f).height(36.dp),
                        enabled = !runningThis,
                        shape = RoundedCornerShape(9.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Purple800),
                        contentPadding = PaddingValues(horizontal = 8.dp)
                    ) { Text("重试失败项", fontSize = 11.sp) }
                }
            }
        } else {
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Playback is offered only when mergedVideoPath is non-blank and the file exists
                // on disk. The click looks up the batch's first shot id in the project and sets it
                // as the playing shot, doing nothing if findShot returns null.
                if (!batch.mergedVideoPath.isBlank() && File(batch.mergedVideoPath).exists()) {
                    Button(
                        onClick = {
                            project.findShot(batch.shotIds.first())?.let {
                                playingShot.value = it
                            }
                        },
                        modifier = Modifier.weight(1f).height(36.dp),
                        shape = RoundedCornerShape(9.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Purple700)
                    ) { Text("播放合并视频", fontSize = 11.sp) }
                }
                // A merge counts as running when this card is submitting one or when the stored
                // mergeStatus is "processing". Either case disables the button.
                val mergeRunning = mergingBatchIds.value.contains(batch.id) || batch.mergeStatus == "processing"
                Button(
                    onClick = {
                        if (!mergingBatchIds.value.contains(batch.id) && batch.mergeStatus != "processing") {
                            mergingBatchIds.value = mergingBatchIds.value + batch.id
                            // The message is set before launching, so it is visible while
                            // createMergeTask is still pending.
                            mergeMessage.value = "正在提交拼接任务。分镜越多耗时越长，可在任务中心查看进度。"
                            scope.launch {
                                val result = executor.createMergeTask(batch.id)
                                onWorkspaceChanged(result.workspace)
                                // A blank error string is treated as successful submission, and
                                // any other value is shown after the failure prefix.
                                mergeMessage.value = if (result.error.isBlank()) {
                                    "拼接任务已提交。后台处理中，可在任务中心查看。"
                                } else {
                                    "拼接失败：${result.error}"
                                }
                                // The id is cleared only after the new workspace and message are
                                // set, so the button stays disabled until the result has been
                                // applied.
                                mergingBatchIds.value = mergingBatchIds.value - batch.id
                            }
                        }
                    },
                    modifier = Modifier.weight(1f).height(36.dp),
                    enabled = !mergeRunning,
                    shape = RoundedCornerShape(9.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Purple800),
                    contentPadding = PaddingValues(horizontal = 7.dp)
                ) {
                    // The label follows mergeStatus. "processing" and "pending" show the
                    // in-progress label, and "failed" shows the re-merge label. An empty status
                    // shows merge, or submitting while running. Any other status shows re-merge,
                    // or submitting while running.
                    Text(
                        when (batch.mergeStatus) {
                            "processing", "pending" -> "处理中"
                            "failed" -> "重新拼接"
                            "" -> if (mergeRunning) "提交中" else "拼接视频"
                            else -> if (mergeRunning) "提交中" else "重新拼接"
                        },
                        fontSize = 11.sp
                    )
                }
            }
            // The error line is shown only when the status is "failed" and mergeError has text, so
            // a failure with no message shows just the re-merge label.
            if (batch.mergeStatus == "failed" && batch.mergeError.isNotBlank()) {
                Text("拼接失败：${batch.mergeError}", color = AccentRed, fontSize = 10.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }
    }
}
