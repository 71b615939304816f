/*
 * Click handler that adopts one candidate video for a shot through the repository and hands the
 * returned workspace to onWorkspaceChanged, without touching the generation lock, unlike
 * AdoptAndLockAction.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.ShotVideoCandidate
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

private class AdoptCandidateAction(
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episodeId: String,
    private val shot: StoryboardShot,
    private val candidate: ShotVideoCandidate,
) : () -> Unit {
    override fun invoke() {
        // Every click repeats the adopt call with the same captured ids; nothing here checks
        // whether the candidate is already adopted.
        onWorkspaceChanged(repository.adoptShotCandidate(project.id, episodeId, shot.id, candidate.id))
    }
}
