/*
 * Writes the chosen episode ID into the shared selected-episode state each time it is invoked.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class EpisodeIdSetter(
    private val selectedEpisodeId: MutableState<String>
) : (String) -> Unit {
    override fun invoke(episodeId: String) {
        selectedEpisodeId.value = episodeId
    }
}
