/*
 * Binds one task to a regenerate callback, exposing it as a no-argument () -> Unit.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ImageGenerationTask

internal class ImageTaskRegenerateAction(
    private val onRegenerate: (ImageGenerationTask) -> Unit,
    private val task: ImageGenerationTask
) : () -> Unit {
    override fun invoke() = onRegenerate(task)
}
