/*
 * Deletes the selected project through the repository and passes the returned workspace to the
 * callback. It then resets the project and stage selection and closes the delete dialog.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

private class DeleteProjectAction(
    private val repository: VideoProjectRepository,
    private val selectedProject: VideoProject,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val selectedProjectId: MutableState<String>,
    private val selectedStageId: MutableState<String>,
    private val showDeleteProject: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The next selection is picked from this returned workspace.
        val updated = repository.deleteProject(selectedProject.id)
        onWorkspaceChanged(updated)
        // Select the next remaining drama project, or none.
        val nextDrama = updated.projects.firstOrNull { it.projectType == "drama" }
        // This is an empty string when no drama-type project is left, for example when only
        // non-drama projects remain.
        selectedProjectId.value = nextDrama?.id ?: ""
        // The stage goes back to overview whether or not another project was found.
        selectedStageId.value = "overview"
        showDeleteProject.value = false
    }
}
