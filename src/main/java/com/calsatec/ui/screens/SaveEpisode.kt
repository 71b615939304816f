package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

/**
 * Stores an edited episode of the project and publishes the saved workspace.
 */
internal fun saveEpisode(
    project: VideoProject,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    repository: VideoProjectRepository,
    updatedEpisode: DramaEpisode,
) {
    onWorkspaceChanged(repository.updateEpisode(project.id, updatedEpisode.id) { updatedEpisode })
}

internal fun shortDramaWorkspaceSaveEpisode(
    project: VideoProject,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    repository: VideoProjectRepository,
    updatedEpisode: DramaEpisode,
) = saveEpisode(project, onWorkspaceChanged, repository, updatedEpisode)
