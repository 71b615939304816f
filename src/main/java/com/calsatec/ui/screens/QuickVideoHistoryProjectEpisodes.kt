/*
 * Gives a project's episodes as a lazy sequence, so chained operations build no intermediate
 * lists.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject

private object QuickVideoHistoryProjectEpisodes : (VideoProject) -> Sequence<DramaEpisode> {
    override fun invoke(project: VideoProject): Sequence<DramaEpisode> = project.episodes.asSequence()
}
