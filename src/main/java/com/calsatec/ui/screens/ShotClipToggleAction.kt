/*
 * Turns every timeline clip of the toggled clip's shot on or off, then saves the resulting list
 * through the repository.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.EpisodeTimelineClip
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class ShotClipToggleAction(
    private val allTimelineClips: List<EpisodeTimelineClip>,
    private val clip: EpisodeTimelineClip,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episode: DramaEpisode,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        // Matches on shot id rather than clip id, so all clips sharing that shot change together,
        // while other clips pass through as they are.
        val next = allTimelineClips.map {
            if (it.shotId == clip.shotId) it.copy(enabled = selected) else it
        }
        repository.persistTimeline(project, episode, onWorkspaceChanged, next)
    }
}
