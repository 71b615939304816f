/*
 * Callback object that hides the episode dropdown by clearing its shared visibility flag.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseEpisodeMenu(
    private val showEpisodeMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEpisodeMenu.value = false
    }
}
