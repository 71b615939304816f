/*
 * Binds one batch's id with the shared scope, executor, merging-id set and message state into a
 * no-argument callback that forwards them all to mergeBatchOutput.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.data.VideoBatchExecutor
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.model.VideoWorkspace

import kotlinx.coroutines.CoroutineScope

internal class MergeBatchAction(
    private val batch: VideoGenerationBatch,
    private val scope: CoroutineScope,
    private val mergingBatchIds: MutableState<Set<String>>,
    private val executor: VideoBatchExecutor,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val mergeMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Only batch.id is forwarded; no other field of the batch is used here.
        mergeBatchOutput(scope, mergingBatchIds, executor, onWorkspaceChanged, mergeMessage, batch.id)
    }
}
