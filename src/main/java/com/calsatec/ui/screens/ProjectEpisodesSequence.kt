/*
 * Exposes a project's episodes as a lazy sequence, through an object usable as a function value.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject

private object ProjectEpisodesSequence : (VideoProject) -> Sequence<DramaEpisode> {
    override fun invoke(project: VideoProject): Sequence<DramaEpisode> {
        return project.episodes.asSequence()
    }
}
