/*
 * Callable that discards one video candidate of a storyboard shot through the repository and
 * passes the returned workspace to the caller's callback. It then clears the shared
 * discarding-candidate state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.ShotVideoCandidate
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class DiscardCandidateAction(
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episodeId: String,
    private val shot: StoryboardShot,
    private val candidate: ShotVideoCandidate,
    private val discardingCandidate: MutableState<ShotVideoCandidate?>
) : () -> Unit {
    override fun invoke() {
        onWorkspaceChanged(repository.discardShotCandidate(project.id, episodeId, shot.id, candidate.id))
        // This runs only after the callback returns, so if the repository call throws, the state
        // stays set.
        discardingCandidate.value = null
    }
}
