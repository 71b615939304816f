/*
 * Handles each log line during a recovery query, advancing the shared inferred progress and
 * pushing a RUNNING update under the captured task's id.
 */
package com.calsatec.data

import com.calsatec.model.ImageGenerationTask
import com.calsatec.model.ImageGenerationTaskStatus
import kotlin.jvm.internal.Ref

internal class RecoveryLogLineHandler(
    private val inferredProgress: Ref.FloatRef,
    private val worker: ImageGenerationWorker,
    private val task: ImageGenerationTask
) : (String) -> Unit {
    override fun invoke(line: String) {
        // Unlike LogLineHandler, no relay job id is extracted here; only progress, status and the
        // log line are updated.
        inferredProgress.element = worker.inferProgress(line, inferredProgress.element)
        worker.updateTask(
            task.id,
            ImageGenerationTaskStatus.RUNNING,
            inferredProgress.element,
            worker.statusFromLog(line),
            line
        )
    }
}
