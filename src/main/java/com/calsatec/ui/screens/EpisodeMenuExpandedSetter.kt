/*
 * Writes the given open or closed flag into the shared episode-menu state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class EpisodeMenuExpandedSetter(
    private val episodeMenuExpanded: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        episodeMenuExpanded.value = value
    }
}
