/*
 * Sets a task's start time and estimated duration unconditionally, overwriting any values the task
 * already holds, unlike ExecuteTaskStartTransform, which keeps existing positive values.
 */
package com.calsatec.data

import com.calsatec.model.ImageGenerationTask

internal class ExecuteTaskFallbackTransform(
    private val startedAt: Long,
    private val estimate: Int
) : (ImageGenerationTask) -> ImageGenerationTask {
    override fun invoke(task: ImageGenerationTask): ImageGenerationTask {
        return task.copy(
            startedAt = startedAt,
            estimatedDurationSeconds = estimate
        )
    }
}
