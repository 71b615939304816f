/*
 * Callback object that, when invoked, passes false for the shared project-menu flag through
 * setShowProjectMenu.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseProjectMenu(
    private val showProjectMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowProjectMenu(showProjectMenu, false)
    }
}
