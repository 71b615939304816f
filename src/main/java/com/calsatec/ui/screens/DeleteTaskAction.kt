/*
 * Binds one task to the delete callback, giving a no-argument handler that passes it on.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ImageGenerationTask

private class DeleteTaskAction(
    private val onDelete: (ImageGenerationTask) -> Unit,
    private val task: ImageGenerationTask
) : () -> Unit {
    override fun invoke() {
        onDelete(task)
    }
}
