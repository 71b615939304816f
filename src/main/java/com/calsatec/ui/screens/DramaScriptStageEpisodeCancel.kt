/*
 * Cancels a pending episode deletion by clearing the shared state that holds the episode awaiting
 * confirmation; no data changes.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.DramaEpisode

internal class DramaScriptStageEpisodeCancel(
    private val deletingEpisode: MutableState<DramaEpisode?>
) : Function0<Unit> {
    override fun invoke() {
        this.deletingEpisode.value = null
    }
}
