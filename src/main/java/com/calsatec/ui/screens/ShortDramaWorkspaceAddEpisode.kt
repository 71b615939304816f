/*
 * Adds an episode to the project through the repository; on success it publishes the reloaded
 * workspace and then selects the new episode.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class ShortDramaWorkspaceAddEpisode(
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val selectedEpisodeId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A null result from addEpisode ends the call with no reload or selection change.
        val episode = repository.addEpisode(project.id) ?: return
        onWorkspaceChanged(repository.load())
        selectedEpisodeId.value = episode.id
    }
}
