/*
 * Builds the episode transform that applies a stored script version. The copy takes the version's
 * script, structured script, shots, analysis mode and id, keeps the episode's own title when the
 * version's title is blank, and clears the last analysis warning.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaEpisode
import com.calsatec.model.DramaScriptVersion

internal class DramaScriptStageUpdated(
    private val version: DramaScriptVersion
) : Function1<DramaEpisode, DramaEpisode> {
    override fun invoke(episode: DramaEpisode): DramaEpisode {
        return episode.copy(
            title = this.version.episodeTitle.ifBlank { episode.title },
            script = this.version.originalScript,
            structuredScript = this.version.structuredScript,
            currentScriptVersionId = this.version.id,
            lastScriptAnalysisMode = this.version.analysisMode,
            lastScriptAnalysisWarning = "",
            shots = this.version.shots
        )
    }
}
