/*
 * Marks a batch paused, sets its last message to a fixed pause notice, and stamps the update time.
 */
package com.calsatec.data

import com.calsatec.model.VideoGenerationBatch

internal object PauseBatch : (VideoGenerationBatch) -> VideoGenerationBatch {
    override fun invoke(batch: VideoGenerationBatch): VideoGenerationBatch =
        batch.copy(
            status = "paused",
            lastMessage = "任务已暂停",
            updatedAt = System.currentTimeMillis(),
        )
}
