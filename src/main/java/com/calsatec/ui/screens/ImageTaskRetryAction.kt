/*
 * Binds one task to a retry callback, exposing it as a no-argument () -> Unit.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ImageGenerationTask

internal class ImageTaskRetryAction(
    private val onRetry: (ImageGenerationTask) -> Unit,
    private val task: ImageGenerationTask
) : () -> Unit {
    override fun invoke() = onRetry(task)
}
