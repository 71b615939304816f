/*
 * Shifts one shot within its episode and saves the new order.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

private class ShortDramaWorkspaceReorderShot(
    private val episode: DramaEpisode,
    private val shot: StoryboardShot,
    private val project: VideoProject,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
) : () -> Unit {
  override fun invoke() {
    // reorderStoryboardShots always gets a fixed offset of 1 for this shot's id. Since the
    // callback takes no argument, each call applies the same one-step shift to the captured
    // episode's shots.
    shortDramaWorkspaceSaveEpisode(
        project = project,
        onWorkspaceChanged = onWorkspaceChanged,
        repository = repository,
        updatedEpisode =
            episode.copy(shots = reorderStoryboardShots(episode.shots, shot.id, 1)),
    )
  }
}
