/*
 * Closes the delete-project dialog by setting its shared visibility state to false when invoked.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class CloseDeleteDialogAction(
    private val showDeleteProject: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteProject.value = false
    }
}
