/*
 * Binds one task to a select callback, exposing it as a no-argument () -> Unit.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ImageGenerationTask

internal class ImageTaskSelectAction(
    private val onSelect: (ImageGenerationTask) -> Unit,
    private val task: ImageGenerationTask
) : () -> Unit {
    override fun invoke() = onSelect(task)
}
