/*
 * Replaces an episode's output versions with the given remaining list and adopts the given next
 * version's path, id and subtitle path.
 */
package com.calsatec.data

import com.calsatec.model.DramaEpisode
import com.calsatec.model.EpisodeOutputVersion

internal class DeleteOutputVersionUpdated(
    private val nextAdopted: EpisodeOutputVersion?,
    private val remaining: List<EpisodeOutputVersion>,
) : (DramaEpisode) -> DramaEpisode {
    override fun invoke(current: DramaEpisode): DramaEpisode =
        current.copy(
            finalOutputPath = nextAdopted?.localPath ?: "",
            adoptedOutputVersionId = nextAdopted?.id ?: "",
            outputVersions = remaining,
            subtitlePath = nextAdopted?.subtitlePath ?: "",
        )
}
