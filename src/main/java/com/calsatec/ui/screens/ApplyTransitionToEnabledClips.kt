/*
 * Copies one clip's transition type and duration onto every enabled clip of the timeline and
 * passes the whole rewritten list to persistTimeline with the repository, project, episode and
 * callback.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.EpisodeTimelineClip
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class ApplyTransitionToEnabledClips(
    private val allTimelineClips: List<EpisodeTimelineClip>,
    private val clip: EpisodeTimelineClip,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episode: DramaEpisode,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
) : () -> Unit {
    override fun invoke() {
        persistTimeline(
            repository,
            project,
            episode,
            onWorkspaceChanged,
            allTimelineClips.map {
                // Disabled clips pass through unchanged. The source clip is also rewritten if it
                // is enabled. The list keeps its order and length.
                if (it.enabled) {
                    it.copy(
                        transition = clip.transition,
                        transitionDurationMs = clip.transitionDurationMs,
                    )
                } else {
                    it
                }
            },
        )
    }
}
