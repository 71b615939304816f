package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Callback object that, when invoked, passes true for the shared project-menu flag through
 * setShowProjectMenu.
 */
internal class OpenProjectMenu(
    private val showProjectMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowProjectMenu(showProjectMenu, true)
    }
}
