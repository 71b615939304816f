/*
 * Lazily expands one episode of the captured project into history entries, one per shot, in the
 * episode's shot order.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject

internal class QuickVideoHistoryEpisodeEntries(
    private val project: VideoProject
) : (DramaEpisode) -> Sequence<QuickVideoHistoryEntry> {
    override fun invoke(episode: DramaEpisode): Sequence<QuickVideoHistoryEntry> = episode.shots
        .asSequence()
        .map(QuickVideoHistoryShotEntry(project, episode))
}
