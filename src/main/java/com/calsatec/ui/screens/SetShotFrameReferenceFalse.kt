/*
 * Calls the repository's setShotFrameReference for this shot with null and false. The workspace it
 * returns goes to onWorkspaceChanged.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class SetShotFrameReferenceFalse(
    private val onWorkspaceChanged: Function1<VideoWorkspace, Unit>,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episodeId: String,
    private val shot: StoryboardShot,
) : Function0<Unit> {
  override fun invoke() {
    // The null and false arguments are fixed, so every tap sends the same request for this shot
    // regardless of its current state.
    onWorkspaceChanged.invoke(
        repository.setShotFrameReference(
            project.id,
            episodeId,
            shot.id,
            null,
            false,
        )
    )
  }
}
