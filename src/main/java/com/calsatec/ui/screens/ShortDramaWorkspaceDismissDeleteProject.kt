/*
 * Cancels project deletion by setting the confirmation flag to false without touching the
 * repository.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ShortDramaWorkspaceDismissDeleteProject(
    private val confirmDeleteProject: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmDeleteProject.value = false
    }
}
