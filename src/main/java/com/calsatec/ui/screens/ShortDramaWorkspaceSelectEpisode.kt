/*
 * Click handler that makes the given episode the selected one by writing its id to shared state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.DramaEpisode

internal class ShortDramaWorkspaceSelectEpisode(
    private val item: DramaEpisode,
    private val selectedEpisodeId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedEpisodeId.value = item.id
    }
}
