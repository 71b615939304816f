/*
 * Marks a batch's merge completed with the output path from the shared result cell, and clears any
 * earlier merge error.
 */
package com.calsatec.data

import com.calsatec.model.VideoGenerationBatch
import kotlin.jvm.internal.Ref

internal class CompleteMergeBatch(
    private val result: Ref.ObjectRef<VideoMergeResult>
) : (VideoGenerationBatch) -> VideoGenerationBatch {
    override fun invoke(batch: VideoGenerationBatch): VideoGenerationBatch {
        return batch.copy(
            mergeStatus = "completed",
            mergedVideoPath = result.element.outputPath,
            mergeError = ""
        )
    }
}
