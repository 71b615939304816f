/*
 * Callback that sets only the transition duration, in milliseconds, on the clip matching the held
 * clip's shotId. It keeps the clip's transition type and passes the full list to persistTimeline.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.EpisodeTimelineClip
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class SetClipTransitionDuration(
    private val allTimelineClips: List<EpisodeTimelineClip>,
    private val clip: EpisodeTimelineClip,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episode: DramaEpisode,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
) : (Int) -> Unit {
    override fun invoke(durationMs: Int) {
        persistTimeline(
            repository,
            project,
            episode,
            onWorkspaceChanged,
            allTimelineClips.map {
                // The given value replaces the 0 or 350 that SetClipTransition assigns. All other
                // clips are returned unchanged.
                if (it.shotId == clip.shotId) it.copy(transitionDurationMs = durationMs) else it
            },
        )
    }
}
