package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.VideoProject

/**
 * Menu callback that stores the chosen project's id in the shared selection state and then clears
 * the project-menu flag.
 */
internal class SelectProjectFromMenu(
    private val item: VideoProject,
    private val selectedProjectId: MutableState<String>,
    private val showProjectMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Stores the id only; item.title and other fields are not passed.
        setSelectedProjectId(selectedProjectId, item.id)
        setShowProjectMenu(showProjectMenu, false)
    }
}
