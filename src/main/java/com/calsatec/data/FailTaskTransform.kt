/*
 * Marks a task failed, storing the given message as its failure message and appending a prefixed
 * failure line to the log.
 */
package com.calsatec.data

import com.calsatec.model.ImageGenerationTask
import com.calsatec.model.ImageGenerationTaskStatus

internal class FailTaskTransform(
    private val safeMessage: String
) : (ImageGenerationTask) -> ImageGenerationTask {
    override fun invoke(task: ImageGenerationTask): ImageGenerationTask {
        // The log line uses UserFacingGenerationLog.imageLine when it returns a line, else the
        // first 40 characters of the message; this transform trims the log to its last 40 entries,
        // not 120.
        return task.copy(
            status = ImageGenerationTaskStatus.FAILED,
            statusText = "生成失败",
            failureMessage = safeMessage,
            logLines = (
                task.logLines + (
                    "生成失败：" + (
                        UserFacingGenerationLog.imageLine(safeMessage) ?: safeMessage.take(40)
                    )
                )
                ).takeLast(40)
        )
    }
}
