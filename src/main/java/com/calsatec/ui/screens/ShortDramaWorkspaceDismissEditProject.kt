/*
 * Closes the edit-project form by setting its visibility flag to false; nothing typed is saved
 * here.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ShortDramaWorkspaceDismissEditProject(
    private val showEditProject: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEditProject.value = false
    }
}
