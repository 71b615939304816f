/*
 * Records the given relay job id on a task copy, replacing any id the task already had;
 * LogLineHandler applies it to saved tasks.
 */
package com.calsatec.data

import com.calsatec.model.ImageGenerationTask

internal class RelayJobIdTransform(
    private val relayJobId: String
) : (ImageGenerationTask) -> ImageGenerationTask {
    override fun invoke(task: ImageGenerationTask): ImageGenerationTask {
        return task.copy(relayJobId = relayJobId)
    }
}
