/*
 * Creates a drama-type project from the typed name, selects it and its first episode, resets and
 * closes the create form, then passes a freshly loaded workspace to the caller.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.VideoWorkspace

internal class ShortDramaWorkspaceCreateProject(
    private val repository: VideoProjectRepository,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val newProjectName: MutableState<String>,
    private val selectedProjectId: MutableState<String>,
    private val selectedEpisodeId: MutableState<String>,
    private val showCreateProject: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val created = repository.createProject(newProjectName.value, "drama")
        selectedProjectId.value = created.id
        // first() throws unless the created project has at least one episode.
        selectedEpisodeId.value = created.episodes.first().id
        newProjectName.value = ""
        showCreateProject.value = false
        onWorkspaceChanged(repository.load())
    }
}
