/*
 * Builds the rows of a lazy list of remote audio tasks as a function applied to a LazyListScope.
 * Each row is an AudioTaskHistoryCard that gets the same action callbacks and the shared playback
 * position, duration and duration overrides. Only the card whose id equals playingTaskId is
 * flagged as playing.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.calsatec.data.UnifiedAppApi

/**
 * 任务历史列表内容：最多显示前 50 条任务，以任务 id 作为列表 key。
 */
internal class AudioTaskHistoryLazyContent(
    private val tasks: List<UnifiedAppApi.RemoteTask>,
    private val onRename: (UnifiedAppApi.RemoteTask) -> Unit,
    private val onEdit: (UnifiedAppApi.RemoteTask) -> Unit,
    private val onDownload: (UnifiedAppApi.RemoteTask) -> Unit,
    private val onAddToLibrary: (UnifiedAppApi.RemoteTask) -> Unit,
    private val onDelete: (UnifiedAppApi.RemoteTask) -> Unit,
    private val playingTaskId: String?,
    private val playbackPositionMs: Int,
    private val playbackDurationMs: Int,
    private val taskDurationOverrides: Map<String, Int>,
    private val onPlayToggle: (UnifiedAppApi.RemoteTask) -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * Since this type is a (LazyListScope) -> Unit, an instance can be passed straight in as a
     * LazyColumn content block.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        // With 120 tasks, rows are built for indices 0 to 49. A shorter list is shown whole, and
        // an empty list gives no rows.
        val displayTasks = tasks.take(50)
        // Compose requires unique keys, so duplicate ids would throw. Keying by id keeps each
        // card's remembered state with its task when the order changes.
        lazyColumn.items(displayTasks, key = { it.id }) { task ->
            AudioTaskHistoryCard(
                task = task,
                onRename = onRename,
                onEdit = onEdit,
                onDownload = onDownload,
                onAddToLibrary = onAddToLibrary,
                onDelete = onDelete,
                isPlaying = playingTaskId == task.id,
                playbackPositionMs = playbackPositionMs,
                playbackDurationMs = playbackDurationMs,
                taskDurationOverrides = taskDurationOverrides,
                onPlayToggle = onPlayToggle,
            )
        }
    }
}
