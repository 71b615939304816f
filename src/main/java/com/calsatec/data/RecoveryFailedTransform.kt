/*
 * Moves a task to INTERRUPTED when a recovery query ends without a result, recording the outcome
 * text as the failure message and noting in the log that generation was not resubmitted.
 */
package com.calsatec.data

import com.calsatec.model.ImageGenerationTask
import com.calsatec.model.ImageGenerationTaskStatus

internal class RecoveryFailedTransform(
    private val worker: ImageGenerationWorker,
    private val recovered: Pair<Boolean, String>
) : (ImageGenerationTask) -> ImageGenerationTask {
    override fun invoke(current: ImageGenerationTask): ImageGenerationTask {
        // Only the second element of the pair is used; it passes through worker.sanitizeLogText
        // before it reaches both the failure message and the log.
        val safeMessage = worker.sanitizeLogText(recovered.second)
        return current.copy(
            status = ImageGenerationTaskStatus.INTERRUPTED,
            statusText = "暂未查询到结果",
            failureMessage = safeMessage,
            logLines = (
                current.logLines + "继续查询结束：$safeMessage；本次未重新提交生成"
                ).takeLast(120)
        )
    }
}
