/*
 * Moves a batch's merge into processing and clears any error left from an earlier attempt.
 */
package com.calsatec.data

import com.calsatec.model.VideoGenerationBatch

internal object SetMergeProcessing : (VideoGenerationBatch) -> VideoGenerationBatch {
    override fun invoke(batch: VideoGenerationBatch): VideoGenerationBatch {
        return batch.copy(mergeStatus = "processing", mergeError = "")
    }
}
