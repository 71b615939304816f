/*
 * Appends a trimmed message to a batch's log and shows it as the last message.
 */
package com.calsatec.data

import com.calsatec.model.VideoGenerationBatch

internal class AppendBatchLogBatch(
    private val message: String,
) : (VideoGenerationBatch) -> VideoGenerationBatch {
    override fun invoke(batch: VideoGenerationBatch): VideoGenerationBatch {
        val lines = batch.logLines + message.trim()
        return batch.copy(
            lastMessage = message.trim(),
            logLines = lines.takeLast(100),
        )
    }
}
