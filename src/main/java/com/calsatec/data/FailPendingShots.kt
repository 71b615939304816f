/*
 * Marks a batch's merge failed with a fixed error saying shots in the batch remain unfinished.
 */
package com.calsatec.data

import com.calsatec.model.VideoGenerationBatch

internal object FailPendingShots : (VideoGenerationBatch) -> VideoGenerationBatch {
    override fun invoke(batch: VideoGenerationBatch): VideoGenerationBatch {
        return batch.copy(mergeStatus = "failed", mergeError = "本批仍有未完成的分镜")
    }
}
