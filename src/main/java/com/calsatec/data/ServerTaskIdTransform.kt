/*
 * Stores a server task id in the task's relayJobId field, so both ids share one slot and the later
 * write wins.
 */
package com.calsatec.data

import com.calsatec.model.ImageGenerationTask

internal class ServerTaskIdTransform(
    private val serverTaskId: String
) : (ImageGenerationTask) -> ImageGenerationTask {
    override fun invoke(current: ImageGenerationTask): ImageGenerationTask {
        return current.copy(relayJobId = serverTaskId)
    }
}
