package com.calsatec.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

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
