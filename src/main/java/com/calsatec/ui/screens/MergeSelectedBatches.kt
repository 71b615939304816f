/*
 * Runs the executor's merge over the selected batch ids and reports the outcome through shared
 * Compose state. Progress text streams into the message through MergeMessageSetter. The final
 * result then sets the message, clears the selection on success and resets the merging flag.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.data.VideoBatchExecutor
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class MergeSelectedBatches(
    private val executor: VideoBatchExecutor,
    private val project: VideoProject,
    private val episode: DramaEpisode,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val selectedBatchIds: MutableState<Set<String>>,
    private val mergeMessage: MutableState<String>,
    private val isMergingSelectedBatches: MutableState<Boolean>
) {
    suspend fun run() {
        val result = executor.mergeSelectedBatches(
            projectId = project.id,
            episodeId = episode.id,
            batchIds = selectedBatchIds.value.toList(),
            onWorkspaceChanged = onWorkspaceChanged,
            onLog = MergeMessageSetter(mergeMessage)
        )
        mergeMessage.value = if (result.success) "所选批次合并完成" else result.error
        if (result.success) {
            selectedBatchIds.value = emptySet()
        }
        isMergingSelectedBatches.value = false
    }
}
