/*
 * Swaps in a part output by id: every existing entry with that id is removed and the new one goes
 * at the end.
 */
package com.calsatec.data

import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoPartOutput

internal class ReplacePartOutput(
    private val part: VideoPartOutput
) : (DramaEpisode) -> DramaEpisode {
    override fun invoke(current: DramaEpisode): DramaEpisode = current.copy(
        partOutputs = (current.partOutputs.filterNot { it.id == part.id } + part)
    )
}
