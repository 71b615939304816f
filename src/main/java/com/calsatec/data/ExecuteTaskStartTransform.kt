/*
 * Fills in a task's start time and estimated duration only where they are not yet set, so a task
 * that already has timing keeps it.
 */
package com.calsatec.data

import com.calsatec.model.ImageGenerationTask

internal class ExecuteTaskStartTransform(
    private val startedAt: Long,
    private val estimate: Int
) : (ImageGenerationTask) -> ImageGenerationTask {
    override fun invoke(task: ImageGenerationTask): ImageGenerationTask {
        // Non-positive values count as unset: a task with startedAt 0 and an estimate of 45 ends
        // with the given startedAt and keeps 45.
        return task.copy(
            startedAt = task.startedAt.takeIf { it > 0L } ?: startedAt,
            estimatedDurationSeconds = task.estimatedDurationSeconds.takeIf { it > 0 } ?: estimate
        )
    }
}
