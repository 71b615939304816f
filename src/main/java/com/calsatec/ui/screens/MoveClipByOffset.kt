/*
 * Moves a clip by a relative offset within the visible clips list. It applies that move to the
 * full allTimelineClips list by matching shotId, then passes the reordered full list to
 * persistTimeline.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.EpisodeTimelineClip
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class MoveClipByOffset(
    private val index: Int,
    private val clips: List<EpisodeTimelineClip>,
    private val allTimelineClips: List<EpisodeTimelineClip>,
    private val clip: EpisodeTimelineClip,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episode: DramaEpisode,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
) : (Int) -> Unit {
    override fun invoke(offset: Int) {
        val targetIndex = index + offset
        // An offset that leaves the visible list does nothing, for example index 0 with offset -1.
        if (targetIndex !in clips.indices) return

        // 始终使用完整的 allTimelineClips 计算位置。
        val targetShotId = clips[targetIndex].shotId
        val currentGlobalIndex = allTimelineClips.indexOfFirst { it.shotId == clip.shotId }
        val targetGlobalIndex = allTimelineClips.indexOfFirst { it.shotId == targetShotId }
        // If either shotId is missing from the full list, nothing is persisted.
        if (currentGlobalIndex < 0 || targetGlobalIndex < 0) return

        val reordered = allTimelineClips.toMutableList()
        val current = reordered.removeAt(currentGlobalIndex)
        // The clip is removed first and then inserted at the target's old global index. For
        // example, moving B in [A,B,C,D] from global 1 to 3 gives [A,C,D,B].
        reordered.add(targetGlobalIndex.coerceIn(0, reordered.size), current)
        persistTimeline(repository, project, episode, onWorkspaceChanged, reordered)
    }
}
