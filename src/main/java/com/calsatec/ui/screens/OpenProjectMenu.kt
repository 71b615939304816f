/*
 * Callback that shows a menu by setting the shared showProjects flag to true.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class OpenProjectMenu(
    private val showProjects: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showProjects.value = true
    }
}
