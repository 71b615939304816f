package com.calsatec.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.calsatec.data.QuickVideoBatchWorker
import com.calsatec.data.VideoProjectRepository

internal class ResubmitQuickVideoAction(
    private val entry: QuickVideoHistoryEntry,
    private val pendingResubmitHistory: MutableState<QuickVideoHistoryEntry?>,
    private val repository: VideoProjectRepository,
    private val context: Context,
    private val runningQuickBatchIds: MutableState<Set<String>>,
    private val taskLog: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        // Cleared before resumeQuickVideo runs, so the pending state is gone even if resuming
        // throws.
        pendingResubmitHistory.value = null
        resumeQuickVideo(
            repository, context, runningQuickBatchIds, taskLog, entry
        )
    }
}

/**
 * Queues the entry's latest batch again and hands it to the worker; the screen's poll follows it
 * while its id stands in runningQuickBatchIds. A shot whose task failed goes back without it, so
 * the worker submits a new task with its parameters; one that failed in its download keeps its
 * task and URL.
 */
internal fun resumeQuickVideo(
    repository: VideoProjectRepository,
    context: Context,
    runningQuickBatchIds: MutableState<Set<String>>,
    taskLog: MutableState<List<String>>,
    entry: QuickVideoHistoryEntry
) {
    val batch = repository.load().batches
        .filter { it.projectId == entry.projectId && entry.shot.id in it.shotIds }
        .maxByOrNull { it.updatedAt } ?: return
    repository.updateShot(entry.projectId, entry.episodeId, entry.shot.id) { if (it.resultVideoUrl.isBlank()) it.copy(taskId = "", pollUrl = "") else it }
    repository.updateBatch(batch.id) { it.copy(status = "queued", updatedAt = System.currentTimeMillis()) }
    runningQuickBatchIds.value = runningQuickBatchIds.value + batch.id
    taskLog.value = listOf("任务已提交，后台生成中，锁屏后仍会继续")
    QuickVideoBatchWorker.enqueue(context, batch.id, true)
}
