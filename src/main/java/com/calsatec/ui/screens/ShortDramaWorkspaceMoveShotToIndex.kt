/*
 * Moves one shot to a given position in its episode and saves the result. The callback receives
 * the target index, and moveStoryboardShotToIndex builds the new shot list from the captured
 * episode's shots and this shot's id.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

private class ShortDramaWorkspaceMoveShotToIndex(
    private val episode: DramaEpisode,
    private val shot: StoryboardShot,
    private val project: VideoProject,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
) : (Int) -> Unit {
  override fun invoke(targetIndex: Int) {
    // The copy starts from the episode captured at construction, and every field other than shots
    // keeps its value.
    shortDramaWorkspaceSaveEpisode(
        project = project,
        onWorkspaceChanged = onWorkspaceChanged,
        repository = repository,
        updatedEpisode =
            episode.copy(
                shots = moveStoryboardShotToIndex(episode.shots, shot.id, targetIndex),
            ),
    )
  }
}
