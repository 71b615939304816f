/*
 * Makes one stored output version the episode's adopted output by copying its file and subtitle
 * paths onto the episode.
 */
package com.calsatec.data

import com.calsatec.model.DramaEpisode

internal class AdoptOutputVersionEpisode(
    private val versionId: String,
) : (DramaEpisode) -> DramaEpisode {
    override fun invoke(episode: DramaEpisode): DramaEpisode {
        // An id matching no version returns the episode unchanged.
        val version = episode.outputVersions.firstOrNull { it.id == versionId } ?: return episode
        return episode.copy(
            finalOutputPath = version.localPath,
            adoptedOutputVersionId = version.id,
            subtitlePath = version.subtitlePath,
        )
    }
}
