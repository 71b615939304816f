/*
 * Saves the captured project with bgmUri set to an empty string, then publishes the workspace that
 * the repository returns.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class SaveProjectAction(
    val onWorkspaceChanged: Function1<VideoWorkspace, Unit>,
    val repository: VideoProjectRepository,
    val project: VideoProject
) : () -> Unit {
    override operator fun invoke() {
        // Clears the project's background music
        val workspace = repository.upsertProject(
            project.copy(
                bgmUri = "",
            ),
        )
        // The listener receives the workspace returned by upsertProject, so the UI shows the state
        // the repository stored rather than a locally edited copy.
        onWorkspaceChanged(workspace)
    }
}
