/*
 * Shows one generation batch as a card in a lazy list. The class holds the shared lists,
 * repository, work manager and UI state. For each list item, invoke takes an index, picks that
 * batch, collects its shots, and hands the card callbacks. Those callbacks call the start, cancel,
 * retry and refresh functions for that batch, or put the batch id into logsBatchId or
 * deletingBatchId.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.work.WorkManager
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

class BatchCardItem(
    private val items: List<VideoGenerationBatch>,
    private val shots: List<StoryboardShot>,
    private val runningBatchIds: MutableState<Set<String>>,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val workManager: WorkManager,
    private val project: VideoProject,
    private val logsBatchId: MutableState<String?>,
    private val deletingBatchId: MutableState<String?>,
    private val playingShot: MutableState<StoryboardShot?>? = null
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must be within items, or this lookup throws.
        val batch = items[index]
        // Shots keep the order of the shots list, not of batch.shotIds, and ids with no matching
        // shot are dropped. For example, shots A, B, C with shotIds {C, A} give A, C.
        val batchShots = ArrayList<StoryboardShot>()
        for (shot in shots) {
            if (shot.id in batch.shotIds) {
                batchShots.add(shot)
            }
        }

        // The running flag is read from runningBatchIds.value. The play action is null when no
        // playingShot state was supplied.
        GenerationBatchCard(
            batch,
            batchShots,
            batch.id in runningBatchIds.value,
            { onStartBatch(onWorkspaceChanged, repository, batch, workManager, runningBatchIds) },
            { onCancelBatch(onWorkspaceChanged, repository, batch, project, workManager, runningBatchIds) },
            { onRetryFailedShots(batch, project, workManager, runningBatchIds) },
            { onRefreshBatchResults(onWorkspaceChanged, repository, batch, workManager, runningBatchIds) },
            { logsBatchId.value = batch.id },
            { deletingBatchId.value = batch.id },
            playingShot?.let { PlayMergedShotAction(batch, project, it) }
        )
    }
}
