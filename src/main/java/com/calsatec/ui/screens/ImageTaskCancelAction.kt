/*
 * Binds one task to a cancel callback, exposing it as a no-argument () -> Unit.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ImageGenerationTask

internal class ImageTaskCancelAction(
    private val onCancel: (ImageGenerationTask) -> Unit,
    private val task: ImageGenerationTask
) : () -> Unit {
    override fun invoke() = onCancel(task)
}
