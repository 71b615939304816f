/*
 * Marks an image task cancelled by returning a copy with a new status, the fixed status text and
 * one appended log line, keeping only the last 120 log entries.
 */
package com.calsatec.data

import com.calsatec.model.ImageGenerationTask
import com.calsatec.model.ImageGenerationTaskStatus

internal object CancelTaskTransform : (ImageGenerationTask) -> ImageGenerationTask {
    override fun invoke(task: ImageGenerationTask): ImageGenerationTask {
        // A completed task is returned as is, so a late cancel cannot erase a finished result; any
        // other status, failed included, is overwritten.
        if (task.status == ImageGenerationTaskStatus.COMPLETED) return task
        return task.copy(
            status = ImageGenerationTaskStatus.CANCELLED,
            statusText = "已取消",
            logLines = (task.logLines + "任务已取消").takeLast(120)
        )
    }
}
