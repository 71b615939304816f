/*
 * Callback that shows a menu by setting the shared showEpisodes flag to true.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class OpenEpisodesMenu(
    private val showEpisodes: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEpisodes.value = true
    }
}
