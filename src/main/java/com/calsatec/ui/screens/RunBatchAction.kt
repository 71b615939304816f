/*
 * Binds one batch's id and the shared running-id state into a no-argument callback that forwards
 * to runBatch.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.data.VideoBatchExecutor
import com.calsatec.model.VideoGenerationBatch
import com.calsatec.model.VideoWorkspace

import kotlinx.coroutines.CoroutineScope

internal class RunBatchAction(
    private val batch: VideoGenerationBatch,
    private val scope: CoroutineScope,
    private val runningBatchIds: MutableState<Set<String>>,
    private val executor: VideoBatchExecutor,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit
) : () -> Unit {
    override fun invoke() {
        // resume is always true here, whether the label shows start or continue.
        runBatch(scope, runningBatchIds, executor, onWorkspaceChanged, batch.id, resume = true)
    }
}
