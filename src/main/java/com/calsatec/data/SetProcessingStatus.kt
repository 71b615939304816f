/*
 * Switches a batch to processing and records the config's id and selected model, unless the batch
 * is paused or cancelled, in which case it comes back unchanged.
 */
package com.calsatec.data

import com.calsatec.model.MotionApiConfig
import com.calsatec.model.VideoGenerationBatch

internal class SetProcessingStatus(
    private val config: MotionApiConfig
) : (VideoGenerationBatch) -> VideoGenerationBatch {
    override fun invoke(batch: VideoGenerationBatch): VideoGenerationBatch {
        return if (batch.status in setOf("paused", "cancelled")) batch else batch.copy(
            status = "processing",
            apiConfigId = config.id,
            modelName = config.selectedModel
        )
    }
}
