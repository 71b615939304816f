/*
 * Swaps one shot in the episode for an edited version supplied to the callback, then saves the
 * episode.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

private class ShortDramaWorkspaceShotReplace(
    private val episode: DramaEpisode,
    private val shot: StoryboardShot,
    private val project: VideoProject,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
) : (StoryboardShot) -> Unit {
  override fun invoke(updatedShot: StoryboardShot) {
    // Matching uses the captured shot's id, not updatedShot's, so an updatedShot with a different
    // id still takes that slot. If no id matches, nothing is replaced, but the episode is still
    // saved.
    shortDramaWorkspaceSaveEpisode(
        project = project,
        onWorkspaceChanged = onWorkspaceChanged,
        repository = repository,
        updatedEpisode =
            episode.copy(shots = episode.shots.map { if (it.id == shot.id) updatedShot else it }),
    )
  }
}
