/*
 * Returns a copy of the batch with only its status replaced by the given final status.
 */
package com.calsatec.data

import com.calsatec.model.VideoGenerationBatch

internal class SetBatchStatus(
    private val finalStatus: String
) : (VideoGenerationBatch) -> VideoGenerationBatch {
    override fun invoke(batch: VideoGenerationBatch): VideoGenerationBatch {
        return batch.copy(status = finalStatus)
    }
}
