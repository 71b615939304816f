/*
 * Wrappers that write episode changes through VideoProjectRepository and pass the workspace it
 * returns to onWorkspaceChanged, so the screen shows the saved state.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.EpisodeTimelineClip
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

/**
 * Stores an edited episode of the project and publishes the saved workspace.
 */
internal fun saveEpisode(
    project: VideoProject,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    repository: VideoProjectRepository,
    episode: DramaEpisode,
) {
    // The update lambda ignores the stored episode and returns the edited one, so the stored
    // episode is replaced whole. The callback runs only after the repository call returns.
    onWorkspaceChanged(repository.updateEpisode(project.id, episode.id) { episode })
}

/**
 * Same as saveEpisode, taking the edited episode under another parameter name.
 */
internal fun shortDramaWorkspaceSaveEpisode(
    project: VideoProject,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    repository: VideoProjectRepository,
    updatedEpisode: DramaEpisode,
) = saveEpisode(project, onWorkspaceChanged, repository, updatedEpisode)

/**
 * Stores the episode's output timeline and publishes the saved workspace.
 */
internal fun persistTimeline(
    repository: VideoProjectRepository,
    project: VideoProject,
    episode: DramaEpisode,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    clips: List<EpisodeTimelineClip>,
) = repository.persistTimeline(project, episode, onWorkspaceChanged, clips)
