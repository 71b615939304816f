/*
 * Fills a batch's start time and duration estimate only when they are unset; values of zero or
 * below become the current time and the given estimate.
 */
package com.calsatec.data

import com.calsatec.model.VideoGenerationBatch

internal class ExecuteStartTimestamp(
    private val estimate: Int
) : (VideoGenerationBatch) -> VideoGenerationBatch {
    override fun invoke(batch: VideoGenerationBatch): VideoGenerationBatch {
        return batch.copy(
            startedAt = batch.startedAt.takeIf { it > 0L } ?: System.currentTimeMillis(),
            estimatedDurationSeconds = batch.estimatedDurationSeconds.takeIf { it > 0 } ?: estimate
        )
    }
}
