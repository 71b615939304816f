/*
 * Deletes the given project after closing its confirmation and clearing playback, batch selection
 * and any revealed delete action, then selects the first remaining drama project and its first
 * episode and reports the workspace the repository returned.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class ShortDramaWorkspaceDeleteProject(
    private val project: VideoProject,
    private val repository: VideoProjectRepository,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val confirmDeleteProject: MutableState<Boolean>,
    private val playingShot: MutableState<StoryboardShot?>,
    private val selectedBatchIds: MutableState<Set<String>>,
    private val revealedDeleteItemKey: MutableState<String?>,
    private val selectedProjectId: MutableState<String>,
    private val selectedEpisodeId: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val deletingProjectId = project.id
        confirmDeleteProject.value = false
        playingShot.value = null
        selectedBatchIds.value = emptySet()
        revealedDeleteItemKey.value = null
        val nextWorkspace = repository.deleteProject(deletingProjectId)
        // Only projects whose type is "drama" qualify; with none left, both ids become empty
        // strings through orEmpty().
        val firstProject = nextWorkspace.projects.firstOrNull { it.projectType == "drama" }
        selectedProjectId.value = firstProject?.id.orEmpty()
        // A drama project with no episodes leaves the episode id empty while the project id is
        // still set.
        selectedEpisodeId.value = firstProject?.episodes?.firstOrNull()?.id.orEmpty()
        onWorkspaceChanged(nextWorkspace)
    }
}
