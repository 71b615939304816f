/*
 * Discards one shot candidate through the repository, hands the returned workspace to the
 * callback, then clears the pending-discard state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

private class DiscardCandidateAction(
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val selectedEpisodeId: String?,
    private val shotId: String,
    private val candidateId: String,
    private val discardingCandidate: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        // selectedEpisodeId may be null and is passed through unchanged. The workspace that the
        // repository returns is forwarded to onWorkspaceChanged.
        onWorkspaceChanged(
            repository.discardShotCandidate(
                project.id,
                selectedEpisodeId,
                shotId,
                candidateId,
            ),
        )
        // The state is cleared only after the repository call returns. If that call throws, the
        // pending pair stays set.
        discardingCandidate.value = null
    }
}
