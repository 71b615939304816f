/*
 * Moves a task to INTERRUPTED when it is unknown whether the submit request reached the server,
 * keeping the given message as the failure message and appending a fixed log line; the log keeps
 * its last 120 entries.
 */
package com.calsatec.data

import com.calsatec.model.ImageGenerationTask
import com.calsatec.model.ImageGenerationTaskStatus

internal class SubmissionOutcomeUnknownTransform(
    private val message: String
) : (ImageGenerationTask) -> ImageGenerationTask {
    override fun invoke(task: ImageGenerationTask): ImageGenerationTask {
        return task.copy(
            status = ImageGenerationTaskStatus.INTERRUPTED,
            statusText = "提交结果待确认",
            failureMessage = message,
            logLines = (task.logLines + "提交响应连接中断，任务可能已由云端接收；已停止自动重提").takeLast(120)
        )
    }
}
