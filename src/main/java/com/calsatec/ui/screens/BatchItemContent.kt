/*
 * Renders one batch row as a swipe-to-delete wrapper around a batch card. The index resolves to a
 * VideoGenerationBatch in the shared items list. The screen passes in MutableState holders for the
 * running, merging and selected batch id sets, the revealed swipe key, the playing shot and the
 * merge message. Generate and merge launch on the given scope and add the batch id to their set
 * while the executor works. Any returned workspace goes to onWorkspaceChanged.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calsatec.data.VideoBatchExecutor
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.model.VideoProject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Row content for one generation batch in the short drama workspace list.
private class BatchItemContent(
    private val items: List<Any?>,
    private val revealedDeleteItemKey: MutableState<String?>,
    private val runningBatchIds: MutableState<Set<String>>,
    private val mergingBatchIds: MutableState<Set<String>>,
    private val isMergingSelectedBatches: MutableState<Boolean>,
    private val onWorkspaceChanged: (Any?) -> Unit,
    private val repository: VideoProjectRepository,
    private val playingShot: MutableState<Any?>,
    private val selectedBatchIds: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val executor: VideoBatchExecutor,
    private val project: VideoProject,
    private val mergeMessage: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The item at this index must be a VideoGenerationBatch, or the cast throws
        // ClassCastException.
        val batch = items[index] as VideoGenerationBatch
        // The batch_ prefix keeps batch row keys distinct from the part_ keys built for episode
        // rows.
        val key = "batch_${batch.id}"
        // Selection and delete lock while this batch generates or merges, or while a multi-batch
        // merge runs; a batch whose mergeStatus is "processing" stays locked even when
        // mergingBatchIds lacks its id.
        val selectionEnabled = !runningBatchIds.value.contains(batch.id) &&
                !mergingBatchIds.value.contains(batch.id) &&
                batch.mergeStatus != "processing" &&
                !isMergingSelectedBatches.value
        // Deleting also clears the playing shot and drops the id from the selection, so a removed
        // batch never stays selected.
        SwipeRevealDeleteItem(
            key = key,
            revealedKey = revealedDeleteItemKey.value,
            onRevealedKeyChange = remember(revealedDeleteItemKey) {
                { revealedKey: String? -> revealedDeleteItemKey.value = revealedKey }
            },
            actionEnabled = selectionEnabled,
            onDelete = {
                onWorkspaceChanged(repository.deleteBatch(batch.id)); playingShot.value = null; selectedBatchIds.value = selectedBatchIds.value - batch.id
            }) {
            GenerateBatchCardWithHistory(
                batch = batch,
                selected = batch.id in selectedBatchIds.value,
                onSelectedChange = { selected: Boolean ->
                    selectedBatchIds.value = if (selected) {
                        selectedBatchIds.value + batch.id
                    } else {
                        selectedBatchIds.value - batch.id
                    }
                },
                generating = batch.id in runningBatchIds.value,
                onGenerate = {
                    scope.launch {
                        // The id is added before the executor call, so the card shows generating
                        // and the row's swipe action locks for the whole run.
                        runningBatchIds.value = runningBatchIds.value + batch.id
                        try {
                            onWorkspaceChanged(
                                executor.generateBatches(
                                    projectId = project.id,
                                    targetBatches = listOf(batch),
                                    existingPartOutputs = emptyList()
                                )
                            )
                        } finally {
                            // This runs in finally, so the id is cleared when generation fails or
                            // the coroutine is cancelled too.
                            runningBatchIds.value = runningBatchIds.value - batch.id
                        }
                    }
                },
                merging = batch.id in mergingBatchIds.value || batch.mergeStatus == "processing",
                onMerge = {
                    scope.launch {
                        // Clearing first keeps an earlier failure text from showing during a new
                        // merge attempt.
                        mergeMessage.value = null
                        mergingBatchIds.value = mergingBatchIds.value + batch.id
                        // Success replaces the workspace, and Failure only sets mergeMessage and
                        // leaves the workspace as it was.
                        when (val result = executor.mergeBatch(project.id, batch.id)) {
                            is BatchMergeResult.Success -> onWorkspaceChanged(result.workspace)
                            is BatchMergeResult.Failure -> mergeMessage.value = result.message
                        }
                        // This line runs after either result branch, once mergeBatch has returned.
                        mergingBatchIds.value = mergingBatchIds.value - batch.id
                    }
                },
                playingShot = playingShot,
            )
        }
    }
}
