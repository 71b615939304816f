/*
 * Exposes an episode's shots as a lazy sequence, through an object usable as a function value.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot

private object EpisodeShotsSequence : (DramaEpisode) -> Sequence<StoryboardShot> {
    override fun invoke(episode: DramaEpisode): Sequence<StoryboardShot> {
        return episode.shots.asSequence()
    }
}
