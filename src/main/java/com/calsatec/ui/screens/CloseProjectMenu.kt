/*
 * Callback that hides a menu by clearing the shared showProjects flag.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class CloseProjectMenu(
    private val showProjects: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showProjects.value = false
    }
}
