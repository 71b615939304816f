/*
 * Sends a lock or unlock for one shot to the repository, using the captured project and episode
 * ids, and passes the workspace the repository returns to the callback.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

private class SetShotGenerationLocked(
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val selectedEpisodeId: String,
    private val shot: StoryboardShot,
) : (Boolean) -> Unit {
    override fun invoke(locked: Boolean) {
        // The Boolean goes straight through, so locking and unlocking use the same repository
        // call.
        onWorkspaceChanged(repository.setShotGenerationLocked(project.id, selectedEpisodeId, shot.id, locked))
    }
}
