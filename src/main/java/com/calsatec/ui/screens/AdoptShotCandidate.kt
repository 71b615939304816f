/*
 * Turns candidate adoption into a function value. Given a candidate, it asks the repository to
 * adopt it for the captured project, episode and shot, then hands the returned workspace to the
 * callback.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.ShotVideoCandidate
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

private class AdoptShotCandidate(
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val selectedEpisodeId: String,
    private val shot: StoryboardShot,
) : (ShotVideoCandidate) -> Unit {
    override fun invoke(candidate: ShotVideoCandidate) {
        // The ids come from the captured objects and the candidate argument. The workspace the
        // repository returns is what the caller receives, not a locally edited copy.
        onWorkspaceChanged(repository.adoptShotCandidate(project.id, selectedEpisodeId, shot.id, candidate.id))
    }
}
