/*
 * Translates provider status strings into local shot and batch states by matching them against
 * fixed word sets, and also offers separate checks for success and still-active statuses. Matching
 * is exact and case-sensitive, so an unlisted or differently cased status falls through to the
 * current-state rules or ends as processing.
 */
package com.calsatec.data

/**
 * Maps provider task vocabularies onto local persisted states.
 */
object VideoTaskStateResolver {
    private val successStatuses = setOf("succeeded", "success", "completed", "complete")
    private val failedStatuses = setOf("failed", "error", "failure")
    private val cancelledStatuses = setOf("cancelled", "canceled")
    private val queuedStatuses = setOf("queued", "pending")
    private val runningStatuses = setOf("running", "processing", "in_progress")
    private val submittedStatuses = setOf("submitted", "started", "cancel_requested")

    /**
     * A successful provider status alone does not complete a shot; the local
     * file must also exist.
     */
    fun shotStatus(
        current: String,
        remote: String,
        hasLocalFile: Boolean,
        hasResultUrl: Boolean = false
    ): String = when {
        // Order matters here. A local file wins over any remote status, and a remote failure
        // overrides a current downloading or completed state.
        hasLocalFile -> "completed"
        remote in successStatuses -> "downloading"
        remote in failedStatuses || remote in cancelledStatuses -> "failed"
        // For running or unknown remote statuses, a shot that is already downloading or completed
        // keeps its state.
        current == "downloading" -> "downloading"
        current == "completed" -> "completed"
        // A queued remote status never moves a processing shot back to queued. For example,
        // current processing with remote pending stays processing.
        remote in queuedStatuses && current != "processing" -> "queued"
        else -> "processing"
    }

    /**
     * Success is applied only when the result is ready.
     */
    fun batchStatus(current: String, remote: String, resultReady: Boolean): String = when {
        // Remote success without a ready result keeps the batch processing. Failure and
        // cancellation stay distinct here, whereas shotStatus maps both to failed.
        remote in successStatuses && resultReady -> "completed"
        remote in successStatuses -> "processing"
        remote in failedStatuses -> "failed"
        remote in cancelledStatuses -> "cancelled"
        current == "completed" -> "completed"
        remote in queuedStatuses && current != "processing" -> "queued"
        else -> "processing"
    }

    fun isSuccess(remote: String): Boolean = remote in successStatuses

    /**
     * cancel_requested counts as active, while cancelled and unknown statuses do not.
     */
    fun isActive(remote: String): Boolean =
        remote in queuedStatuses || remote in runningStatuses || remote in submittedStatuses
}
