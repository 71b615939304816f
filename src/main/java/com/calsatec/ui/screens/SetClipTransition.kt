/*
 * Callback that sets a transition name on the clip matching the held clip's shotId and resets its
 * duration, then passes the full list to persistTimeline.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.EpisodeTimelineClip
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class SetClipTransition(
    private val allTimelineClips: List<EpisodeTimelineClip>,
    private val clip: EpisodeTimelineClip,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episode: DramaEpisode,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
) : (String) -> Unit {
    override fun invoke(transition: String) {
        persistTimeline(repository, project, episode, onWorkspaceChanged, allTimelineClips.map {
            // "cut" gets 0 ms and any other name gets 350 ms, so a previously chosen duration is
            // replaced whenever the type changes.
            if (it.shotId == clip.shotId) it.copy(transition = transition, transitionDurationMs = if (transition == "cut") 0 else 350) else it
        })
    }
}
