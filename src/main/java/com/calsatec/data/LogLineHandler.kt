/*
 * Handles each log line from a generation run: it stores any relay job id found in the line on the
 * saved task, then advances the inferred progress and pushes a RUNNING update carrying that line.
 */
package com.calsatec.data

import com.calsatec.model.ImageGenerationTaskStatus
import kotlin.jvm.internal.Ref

internal class LogLineHandler(
    private val inferredProgress: Ref.FloatRef,
    private val worker: ImageGenerationWorker,
    private val taskId: String
) : (String) -> Unit {
    override fun invoke(line: String) {
        // Remember the relay job id as soon as it shows up in the log
        val relayJobId = RemoteImageRelay.jobIdFromLog(line)
        if (relayJobId != null) {
            worker.preferences.updateImageGenerationTask(taskId, RelayJobIdTransform(relayJobId))
        }
        // The progress lives in a shared FloatRef, so each call builds on the value left by the
        // previous line rather than starting over.
        inferredProgress.element = worker.inferProgress(line, inferredProgress.element)
        worker.updateTask(
            taskId,
            ImageGenerationTaskStatus.RUNNING,
            inferredProgress.element,
            worker.statusFromLog(line),
            line
        )
    }
}
