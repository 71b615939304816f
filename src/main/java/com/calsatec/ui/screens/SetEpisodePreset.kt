/*
 * Returns a copy of an episode with outputPreset replaced by the held preset string.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaEpisode

internal class SetEpisodePreset(
    private val preset: String,
) : (DramaEpisode) -> DramaEpisode {
    override fun invoke(it: DramaEpisode): DramaEpisode = it.copy(outputPreset = preset)
}
