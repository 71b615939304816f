/*
 * Menu callback that clears the project-menu flag and then sets the create-project flag, so the
 * menu's flag goes false before the create flag turns true.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class CreateProjectFromMenu(
    private val showProjectMenu: MutableState<Boolean>,
    private val showCreateProject: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowProjectMenu(showProjectMenu, false)
        setShowCreateProject(showCreateProject, true)
    }
}
