/*
 * Copies the charged credit count from a server task state onto an image task, leaving every other
 * field of the task untouched.
 */
package com.calsatec.data

import com.calsatec.model.ImageGenerationTask

internal class ChargedCreditsTransform(
    private val state: UnifiedAppApi.TaskState
) : (ImageGenerationTask) -> ImageGenerationTask {
    override fun invoke(current: ImageGenerationTask): ImageGenerationTask {
        return current.copy(chargedCredits = state.chargedCredits)
    }
}
