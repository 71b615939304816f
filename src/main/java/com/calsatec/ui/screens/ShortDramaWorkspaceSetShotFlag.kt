/*
 * Sets or clears one shot's mustIncludeInTimeline flag from a Boolean callback and saves the
 * episode.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

private class ShortDramaWorkspaceSetShotFlag(
    private val episode: DramaEpisode,
    private val shot: StoryboardShot,
    private val project: VideoProject,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) {
    // Only the shot whose id matches gets the flag set to enabled, and all other shots pass
    // through unchanged. If no id matches, the list saved equals the original, but the save still
    // runs.
    shortDramaWorkspaceSaveEpisode(
        project = project,
        onWorkspaceChanged = onWorkspaceChanged,
        repository = repository,
        updatedEpisode =
            episode.copy(
                shots =
                    episode.shots.map { existing ->
                      if (existing.id == shot.id) existing.copy(mustIncludeInTimeline = enabled) else existing
                    },
            ),
    )
  }
}
