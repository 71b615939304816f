/*
 * Builds the script-edit callback: each new text is copied into the episode's script field and
 * saved through saveEpisode with the project, repository and workspace callback.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

private fun updateEpisodeScriptAction(
    episode: DramaEpisode,
    project: VideoProject,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
    repository: VideoProjectRepository,
): (String) -> Unit = { text ->
    saveEpisode(project, onWorkspaceChanged, repository, episode.copy(script = text))
}
