/*
 * Sends a history entry for generation again. Invoking the action clears the pending-resubmit
 * entry. resumeQuickVideo then requeues the entry's newest matching batch, records its id and
 * enqueues the worker.
 */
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
        // The pending entry is cleared before the lookup, so it is gone even when no batch
        // matches.
        pendingResubmitHistory.value = null
        resumeQuickVideo(
            repository, context, runningQuickBatchIds, taskLog, entry
        )
    }
}

/**
 * Queues the entry's latest batch again and hands it to the worker; the screen's poll follows it
 * while its id stands in runningQuickBatchIds.
 */
internal fun resumeQuickVideo(
    repository: VideoProjectRepository,
    context: Context,
    runningQuickBatchIds: MutableState<Set<String>>,
    taskLog: MutableState<List<String>>,
    entry: QuickVideoHistoryEntry
) {
    // Only batches of the entry's project whose shotIds contain its shot are considered. Among
    // those the highest updatedAt wins: from batches updated at 100 and 250, the 250 batch is
    // chosen. If nothing matches, the function returns without changing anything.
    val batch = repository.load().batches
        .filter { it.projectId == entry.projectId && entry.shot.id in it.shotIds }
        .maxByOrNull { it.updatedAt } ?: return
    repository.updateBatch(batch.id) { it.copy(status = "queued", updatedAt = System.currentTimeMillis()) }
    runningQuickBatchIds.value = runningQuickBatchIds.value + batch.id
    // This replaces the whole log with one message rather than appending to it.
    taskLog.value = listOf("任务已提交，后台生成中，锁屏后仍会继续")
    QuickVideoBatchWorker.enqueue(context, batch.id, true)
}
