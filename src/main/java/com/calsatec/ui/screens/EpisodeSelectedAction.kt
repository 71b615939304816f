/*
 * Reports the chosen episode's id to the caller, then closes the episode menu by setting its
 * shared flag to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.DramaEpisode

internal class EpisodeSelectedAction(
    private val onEpisodeSelected: (String) -> Unit,
    private val episodeMenuExpanded: MutableState<Boolean>
) : (DramaEpisode) -> Unit {
    override fun invoke(it: DramaEpisode) {
        onEpisodeSelected(it.id)
        episodeMenuExpanded.value = false
    }
}
