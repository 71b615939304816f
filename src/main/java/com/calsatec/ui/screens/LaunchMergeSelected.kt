/*
 * Starts merging the selected batches as a no-argument callback: it sets the shared merging flag
 * and status text at once, then launches MergeSelectedBatches in the given scope, which resets the
 * flag when it finishes.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.data.VideoBatchExecutor
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchMergeSelected(
    private val scope: CoroutineScope,
    private val selectedBatchIds: MutableState<Set<String>>,
    private val isMergingSelectedBatches: MutableState<Boolean>,
    private val mergeMessage: MutableState<String>,
    private val executor: VideoBatchExecutor,
    private val project: VideoProject,
    private val episode: DramaEpisode,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Nothing is changed on an empty selection, so the merging flag is only set when a merge
        // is actually launched.
        if (selectedBatchIds.value.isEmpty()) return
        isMergingSelectedBatches.value = true
        mergeMessage.value = "准备合并所选批次"
        scope.launch {
            MergeSelectedBatches(executor, project, episode, onWorkspaceChanged, selectedBatchIds, mergeMessage, isMergingSelectedBatches).run()
        }
    }
}
