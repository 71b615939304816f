/*
 * Binds one task to the edit callback, giving a no-argument handler that passes it on.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ImageGenerationTask

private class EditTaskAction(
    private val onEdit: (ImageGenerationTask) -> Unit,
    private val task: ImageGenerationTask
) : () -> Unit {
    override fun invoke() {
        onEdit(task)
    }
}
