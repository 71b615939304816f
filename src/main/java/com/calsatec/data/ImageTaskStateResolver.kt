/*
 * Maps a remote image task status string onto the local status and keeps reported progress from
 * moving backward. status treats a local result or a completed task as final and otherwise reads
 * the remote value through fixed lowercase sets.
 */
package com.calsatec.data

import com.calsatec.model.ImageGenerationTaskStatus

object ImageTaskStateResolver {
    private const val MAX_ACTIVE_PROGRESS = 0.98f
    private val successStatuses = setOf("succeeded", "success", "completed", "complete")
    private val failedStatuses = setOf("failed", "error", "failure")
    private val cancelledStatuses = setOf("cancelled", "canceled")
    private val queuedStatuses = setOf("queued", "pending")
    private val runningStatuses = setOf(
        "running",
        "processing",
        "in_progress",
        "submitted",
        "started",
        "cancel_requested"
    )

    fun status(
        current: ImageGenerationTaskStatus,
        remote: String,
        hasLocalResult: Boolean
    ): ImageGenerationTaskStatus {
        // Completion is sticky: no remote value can move a task with a local result back.
        if (hasLocalResult || current == ImageGenerationTaskStatus.COMPLETED) {
            return ImageGenerationTaskStatus.COMPLETED
        }
        // Matching is exact and case-sensitive; a remote success stays RUNNING until a local
        // result exists, queued never demotes a running task, and unknown values keep current.
        return when (remote) {
            in successStatuses -> ImageGenerationTaskStatus.RUNNING
            in failedStatuses -> ImageGenerationTaskStatus.FAILED
            in cancelledStatuses -> ImageGenerationTaskStatus.CANCELLED
            in queuedStatuses ->
                if (current == ImageGenerationTaskStatus.RUNNING) current else ImageGenerationTaskStatus.QUEUED
            in runningStatuses -> ImageGenerationTaskStatus.RUNNING
            else -> current
        }
    }

    fun isSuccess(remote: String): Boolean = remote in successStatuses

    fun activeProgress(current: Float, requested: Float): Float {
        // Example: current 0.5, requested 0.3 gives 0.5; requested 1.0 gives 0.98; current 1.2
        // gives 0.98.
        val floor = current.coerceIn(0f, MAX_ACTIVE_PROGRESS)
        return requested.coerceIn(floor, MAX_ACTIVE_PROGRESS)
    }
}
