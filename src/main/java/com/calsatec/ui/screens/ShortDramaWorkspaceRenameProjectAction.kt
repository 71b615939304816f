/*
 * Renames the selected project to the trimmed edited name and saves it through the repository. It
 * passes the returned workspace to the callback, then sets the edit-visibility flag to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class ShortDramaWorkspaceRenameProjectAction(
    private val project: VideoProject?,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val editedProjectName: MutableState<String>,
    private val showEditProject: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // With no project selected, nothing is saved and the editor flag is left unchanged.
        val selected = project ?: return
        onWorkspaceChanged(repository.upsertProject(selected.copy(title = editedProjectName.value.trim())))
        showEditProject.value = false
    }
}
