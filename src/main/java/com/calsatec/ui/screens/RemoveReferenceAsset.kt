/*
 * Removes one reference asset from a shot. It asks the repository to remove the asset identified
 * by the project, episode, shot and asset ids. The workspace returned by the repository is handed
 * to onWorkspaceChanged.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoReferenceAsset
import com.calsatec.model.VideoWorkspace

internal class RemoveReferenceAsset(
    private val onWorkspaceChanged: Function1<VideoWorkspace, Unit>,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episodeId: String,
    private val shot: StoryboardShot,
    private val asset: VideoReferenceAsset,
) : Function0<Unit> {
  override fun invoke() {
    // The repository call completes on the invoking thread, and its return value is passed
    // directly to the callback.
    onWorkspaceChanged.invoke(
        repository.removeShotReferenceAsset(
            project.id,
            episodeId,
            shot.id,
            asset.id,
        )
    )
  }
}
