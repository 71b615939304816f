/*
 * Callback that hides a menu by clearing the shared showEpisodes flag.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class CloseEpisodesMenu(
    private val showEpisodes: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEpisodes.value = false
    }
}
