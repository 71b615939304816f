/*
 * Gives an episode's shots as a lazy sequence, so chained operations build no intermediate lists.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot

private object QuickVideoHistoryEpisodeShots : (DramaEpisode) -> Sequence<StoryboardShot> {
    override fun invoke(episode: DramaEpisode): Sequence<StoryboardShot> = episode.shots.asSequence()
}
