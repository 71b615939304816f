/*
 * Moves a video into the cancelled state with a fixed status message and the error cleared, unless
 * it has already reached an end state.
 */
package com.calsatec.ui.screens

import com.calsatec.model.GeneratedVideo

internal object StoppedVideoMapper : (GeneratedVideo) -> GeneratedVideo {
    override fun invoke(current: GeneratedVideo): GeneratedVideo {
        // For example, "failed" returns the same object, while "processing" becomes "cancelled".
        return if (current.status in setOf("completed", "failed", "cancelled")) {
            current
        } else {
            current.copy(
                status = "cancelled",
                errorMessage = null,
                statusMessage = "任务已停止",
            )
        }
    }
}
