/*
 * Builds the episode transform used by draft deletion. It returns a copy whose analysisDrafts drop
 * every entry with the target's id and leaves all other fields as they were.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaAnalysisDraft
import com.calsatec.model.DramaEpisode

internal class DramaScriptStageDraftRemove(
    private val target: DramaAnalysisDraft
) : Function1<DramaEpisode, DramaEpisode> {
    override fun invoke(episode: DramaEpisode): DramaEpisode {
        return episode.copy(
            analysisDrafts = episode.analysisDrafts.filterNot { item -> item.id == this.target.id }
        )
    }
}
