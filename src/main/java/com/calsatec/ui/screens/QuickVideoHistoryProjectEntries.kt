/*
 * Flattens a project into a lazy sequence of per-shot history entries, episode by episode, so
 * nothing is built until the sequence is iterated.
 */
package com.calsatec.ui.screens

import com.calsatec.model.VideoProject

internal object QuickVideoHistoryProjectEntries : (VideoProject) -> Sequence<QuickVideoHistoryEntry> {
    override fun invoke(project: VideoProject): Sequence<QuickVideoHistoryEntry> = project.episodes
        .asSequence()
        .flatMap(QuickVideoHistoryEpisodeEntries(project))
}
