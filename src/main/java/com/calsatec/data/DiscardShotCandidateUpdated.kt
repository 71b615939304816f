/*
 * Rewrites a shot after a video candidate is discarded, replacing its candidate list and adopting
 * the given candidate, or clearing the result when there is none.
 */
package com.calsatec.data

import com.calsatec.model.ShotVideoCandidate
import com.calsatec.model.StoryboardShot

internal class DiscardShotCandidateUpdated(
    private val adopted: ShotVideoCandidate?,
    private val remaining: List<ShotVideoCandidate>,
) : (StoryboardShot) -> StoryboardShot {
    override fun invoke(shot: StoryboardShot): StoryboardShot =
        shot.copy(
            resultVideoPath = adopted?.videoPath ?: "",
            resultVideoUrl = adopted?.videoUrl ?: "",
            videoCandidates = remaining,
            adoptedCandidateId = adopted?.id ?: "",
            modelName = adopted?.modelName?.ifBlank { shot.modelName } ?: shot.modelName,
            apiConfigId = adopted?.apiConfigId?.ifBlank { shot.apiConfigId } ?: shot.apiConfigId,
            ratio = adopted?.ratio?.ifBlank { shot.ratio } ?: shot.ratio,
            resolution = adopted?.resolution?.ifBlank { shot.resolution } ?: shot.resolution,
            durationSeconds = adopted?.durationSeconds?.takeIf { it > 0 } ?: shot.durationSeconds,
            status = if (adopted != null) "completed" else "draft",
            generationLocked = adopted != null && shot.generationLocked,
            updatedAt = System.currentTimeMillis(),
        )
}
