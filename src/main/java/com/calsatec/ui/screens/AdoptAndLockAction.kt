/*
 * Click handler that, for one shot candidate, adopts it when it is not yet adopted and then sets
 * the shot's generation lock, passing the repository's resulting workspace to the caller.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.ShotVideoCandidate
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

private class AdoptAndLockAction(
    private val adopted: Boolean,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episodeId: String,
    private val shot: StoryboardShot,
    private val candidate: ShotVideoCandidate,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A candidate not yet adopted is adopted and locked; an adopted one toggles the lock.
        if (!adopted) {
            // Runs before the lock call, but its returned workspace is dropped, so only the lock
            // call's result reaches onWorkspaceChanged.
            repository.adoptShotCandidate(project.id, episodeId, shot.id, candidate.id)
        }
        // The flag is !adopted || !shot.generationLocked: not adopted gives true; adopted and
        // locked gives false; adopted and unlocked gives true. It reads the shot captured at
        // construction.
        onWorkspaceChanged(
            repository.setShotGenerationLocked(
                project.id,
                episodeId,
                shot.id,
                !adopted || !shot.generationLocked,
            )
        )
    }
}
