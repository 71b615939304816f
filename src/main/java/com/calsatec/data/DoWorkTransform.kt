/*
 * Updates a queued task as its background work begins, choosing the status text and log line by
 * whether the run is a recovery query of an already submitted task or a fresh generation.
 */
package com.calsatec.data

import com.calsatec.model.ImageGenerationTask
import com.calsatec.model.ImageGenerationTaskStatus

internal class DoWorkTransform(
    private val usesRecoverySlot: Boolean
) : (ImageGenerationTask) -> ImageGenerationTask {
    override fun invoke(task: ImageGenerationTask): ImageGenerationTask {
        // Only QUEUED tasks change; a task that is already running, finished or cancelled is
        // returned unchanged.
        if (task.status != ImageGenerationTaskStatus.QUEUED) return task
        val statusText = if (usesRecoverySlot) "正在查询已提交任务" else "正在生成"
        return task.copy(
            statusText = statusText,
            logLines = (
                task.logLines + if (usesRecoverySlot) {
                    "后台查询任务已启动"
                } else {
                    "后台生成任务已启动"
                }
                ).takeLast(120)
        )
    }
}
