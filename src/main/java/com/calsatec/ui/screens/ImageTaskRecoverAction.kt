/*
 * Binds one task to a recover callback, exposing it as a no-argument () -> Unit.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ImageGenerationTask

internal class ImageTaskRecoverAction(
    private val onRecover: (ImageGenerationTask) -> Unit,
    private val task: ImageGenerationTask
) : () -> Unit {
    override fun invoke() = onRecover(task)
}
