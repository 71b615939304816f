/*
 * Builds the rows of a lazy list of quick-video history entries, one row per entry. Each row gets
 * the entry's latest matching batch, a count of how often its video is reused in other projects,
 * and callbacks already bound to that entry. Being a function of LazyListScope, an instance can be
 * passed wherever list content is expected.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.calsatec.model.VideoWorkspace

internal class QuickVideoHistoryListContent(
    private val entries: List<QuickVideoHistoryEntry>,
    private val workspace: VideoWorkspace,
    private val runningBatchIds: Set<String>,
    private val onPlay: (QuickVideoHistoryEntry) -> Unit,
    private val onDownload: (QuickVideoHistoryEntry) -> Unit,
    private val onAddToDrama: (QuickVideoHistoryEntry) -> Unit,
    private val onAddToLibrary: (QuickVideoHistoryEntry) -> Unit,
    private val onRename: (QuickVideoHistoryEntry) -> Unit,
    private val onEdit: (QuickVideoHistoryEntry) -> Unit,
    private val onRetry: (QuickVideoHistoryEntry) -> Unit,
    private val onDelete: (QuickVideoHistoryEntry) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(
            count = entries.size,
            key = QuickVideoHistoryItemKey(QuickVideoHistoryKey, entries),
            contentType = QuickVideoHistoryItemContentType({ null }, entries),
        ) { index ->
            val entry = entries[index]
            // Picks the most recently updated batch from the same project whose shot ids include
            // this shot; null when there is none.
            val batch = workspace.batches
                .filter { batch ->
                    batch.projectId == entry.projectId && entry.shot.id in batch.shotIds
                }
                .maxByOrNull { it.updatedAt }
            // Shots in other projects that reuse this video, by source id or by result file path.
            val addedCount = workspace.projects.asSequence()
                .filter { it.projectType != "quick_video" }
                .flatMap { it.episodes.asSequence() }
                .flatMap { it.shots.asSequence() }
                .count { shot ->
                    shot.sourceVideoId == entry.shot.id ||
                        (entry.shot.resultVideoPath.isNotBlank() && shot.resultVideoPath == entry.shot.resultVideoPath)
                }
            // With no batch, the id is null and a set of non-null ids cannot hold it, so the row
            // never shows as running.
            QuickVideoHistoryItem(
                entry = entry,
                batch = batch,
                addedCount = addedCount,
                isRunning = batch?.id in runningBatchIds,
                onPlay = PlayEntryAction(onPlay, entry),
                onDownload = DownloadEntryAction(onDownload, entry),
                onAddToDrama = AddToDramaEntryAction(onAddToDrama, entry),
                onAddToLibrary = AddToLibraryEntryAction(onAddToLibrary, entry),
                onRename = RenameEntryAction(onRename, entry),
                onEdit = EditEntryAction(onEdit, entry),
                onRetry = RetryEntryAction(onRetry, entry),
                onDelete = DeleteEntryAction(onDelete, entry),
            )
        }
    }
}
