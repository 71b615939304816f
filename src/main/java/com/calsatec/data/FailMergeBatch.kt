/*
 * Marks a batch's merge failed and stores the error text from the shared result cell, which must
 * be set before invoke runs.
 */
package com.calsatec.data

import com.calsatec.model.VideoGenerationBatch
import kotlin.jvm.internal.Ref

internal class FailMergeBatch(
    private val result: Ref.ObjectRef<VideoMergeResult>
) : (VideoGenerationBatch) -> VideoGenerationBatch {
    override fun invoke(batch: VideoGenerationBatch): VideoGenerationBatch {
        return batch.copy(mergeStatus = "failed", mergeError = result.element.error)
    }
}
