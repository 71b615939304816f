/*
 * Runs a whole-episode merge in a coroutine and keeps the merge flag and status message in sync
 * for the UI. Both are set first, then the executor's progress callback overwrites the message.
 * The final result replaces it when the merge returns.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoBatchExecutor
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StartMergeEpisode(
    private val scope: CoroutineScope,
    private val isMergingEpisode: MutableState<Boolean>,
    private val mergeMessage: MutableState<String>,
    private val executor: VideoBatchExecutor,
    private val project: VideoProject,
    private val episode: DramaEpisode,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit
) : () -> Unit {
    override fun invoke() {
        // These are set before launching, so the UI shows the busy state at once rather than after
        // the coroutine starts.
        isMergingEpisode.value = true
        mergeMessage.value = "准备合并整集"
        scope.launch {
            val result = executor.mergeEpisode(
                project.id,
                episode.id,
                onWorkspaceChanged,
                { mergeMessage.value = it }
            )
            // A successful result gets a fixed completion text; otherwise the executor's error
            // text is shown. The flag is cleared only after this.
            mergeMessage.value = if (result.success) "整集合并完成" else result.error
            isMergingEpisode.value = false
        }
    }
}
