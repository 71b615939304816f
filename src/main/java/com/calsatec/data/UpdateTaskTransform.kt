/*
 * Applies an in-progress update to a task: a new status, progress merged through
 * ImageTaskStateResolver.activeProgress, status text and an optional log line.
 */
package com.calsatec.data

import com.calsatec.model.ImageGenerationTask
import com.calsatec.model.ImageGenerationTaskStatus

internal class UpdateTaskTransform(
    private val safeLogLine: String?,
    private val status: ImageGenerationTaskStatus,
    private val progress: Float,
    private val message: String
) : (ImageGenerationTask) -> ImageGenerationTask {
    override fun invoke(task: ImageGenerationTask): ImageGenerationTask {
        // A completed task ignores further updates, so a late progress line cannot pull it back to
        // RUNNING.
        if (task.status == ImageGenerationTaskStatus.COMPLETED) return task
        // A null or blank line, or one equal to the last log entry, is not appended; the same line
        // delivered twice yields one entry, and the log keeps its last 40 lines.
        val logLines = if (
            !safeLogLine.isNullOrBlank() &&
            task.logLines.lastOrNull() != safeLogLine
        ) {
            (task.logLines + safeLogLine).takeLast(40)
        } else {
            task.logLines
        }
        // The status text uses UserFacingGenerationLog.imageLine(message) when that returns
        // non-null, else the raw message.
        return task.copy(
            status = status,
            progress = ImageTaskStateResolver.activeProgress(task.progress, progress),
            statusText = UserFacingGenerationLog.imageLine(message) ?: message,
            logLines = logLines
        )
    }
}
