/*
 * Callback that sets new trim start and end times, in milliseconds, on the clip matching the held
 * clip's shotId. It then passes the full rewritten list to persistTimeline.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.EpisodeTimelineClip
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class SetClipTimes(
    private val allTimelineClips: List<EpisodeTimelineClip>,
    private val clip: EpisodeTimelineClip,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episode: DramaEpisode,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
) : (Long, Long) -> Unit {
    override fun invoke(startMs: Long, endMs: Long) {
        persistTimeline(
            repository,
            project,
            episode,
            onWorkspaceChanged,
            allTimelineClips.map {
                // Matching is by shotId, so every clip with that id gets the values. All other
                // clips and the list order stay as they are.
                if (it.shotId == clip.shotId) it.copy(trimStartMs = startMs, trimEndMs = endMs) else it
            },
        )
    }
}
