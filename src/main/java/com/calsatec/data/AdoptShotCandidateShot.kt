/*
 * Adopts one of a shot's video candidates as its result, copying the candidate's video and
 * generation settings onto the shot and marking it completed.
 */
package com.calsatec.data

import com.calsatec.model.StoryboardShot

internal class AdoptShotCandidateShot(
    private val candidateId: String,
) : (StoryboardShot) -> StoryboardShot {
    override fun invoke(shot: StoryboardShot): StoryboardShot {
        // If no candidate has this id, the shot is returned as is.
        val candidate = shot.videoCandidates.firstOrNull { it.id == candidateId } ?: return shot
        return shot.copy(
            resultVideoPath = candidate.videoPath,
            resultVideoUrl = candidate.videoUrl,
            modelName = candidate.modelName.ifBlank { shot.modelName },
            apiConfigId = candidate.apiConfigId.ifBlank { shot.apiConfigId },
            ratio = candidate.ratio.ifBlank { shot.ratio },
            resolution = candidate.resolution.ifBlank { shot.resolution },
            durationSeconds = candidate.durationSeconds.takeIf { it > 0 } ?: shot.durationSeconds,
            status = "completed",
            adoptedCandidateId = candidate.id,
            lastFrameGenerationStatus = "",
            updatedAt = System.currentTimeMillis(),
        )
    }
}
