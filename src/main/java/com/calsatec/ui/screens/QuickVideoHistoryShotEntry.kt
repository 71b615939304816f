/*
 * Wraps one shot in a history entry that carries the project id, project title and episode id
 * captured at construction, so a single instance serves every shot of an episode.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject

internal class QuickVideoHistoryShotEntry(
    private val project: VideoProject,
    private val episode: DramaEpisode
) : (StoryboardShot) -> QuickVideoHistoryEntry {
    override fun invoke(shot: StoryboardShot): QuickVideoHistoryEntry = QuickVideoHistoryEntry(
        projectId = project.id,
        episodeId = episode.id,
        projectTitle = project.title,
        shot = shot
    )
}
