/*
 * Carries out the deletion of one batch as a no-argument function. It touches WorkManager, the
 * repository and two pieces of shared Compose state, in that order.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.work.WorkManager
import com.calsatec.data.ShortDramaBatchWorker
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.VideoWorkspace

/** 取消批次的后台任务，删除该批次并清除相关的界面状态。 */
internal class DeleteBatchAction(
    private val workManager: WorkManager,
    private val batchId: String,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val runningBatchIds: MutableState<Set<String>>,
    private val deletingBatchId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Work is cancelled by the unique name that ShortDramaBatchWorker derives from the batch
        // ID, and this happens before the repository removes the batch.
        workManager.cancelUniqueWork(ShortDramaBatchWorker.uniqueWorkName(batchId))
        onWorkspaceChanged(repository.deleteBatch(batchId))
        // A new set is assigned so that Compose sees the change. Removing an ID that is absent
        // leaves the contents unchanged.
        runningBatchIds.value = runningBatchIds.value - batchId
        deletingBatchId.value = null
    }
}
