/*
 * Closes the create-project form by setting its visibility flag to false, leaving the typed name
 * untouched.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ShortDramaWorkspaceDismissCreateProject(
    private val showCreateProject: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCreateProject.value = false
    }
}
