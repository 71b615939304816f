package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.VideoProject

/**
 * Menu callback that seeds the edit field with the project's current title, clears the
 * project-menu flag and sets the edit-project flag.
 */
internal class EditProjectNameFromMenu(
    private val item: VideoProject,
    private val editedProjectName: MutableState<String>,
    private val showProjectMenu: MutableState<Boolean>,
    private val showEditProject: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The title is copied into the field before the edit flag is set.
        setEditedProjectName(editedProjectName, item.title)
        setShowProjectMenu(showProjectMenu, false)
        setShowEditProject(showEditProject, true)
    }
}
