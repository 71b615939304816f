/*
 * Binds one task to the view callback, giving a no-argument handler that passes it on.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ImageGenerationTask

private class ViewTaskAction(
    private val onView: (ImageGenerationTask) -> Unit,
    private val task: ImageGenerationTask
) : () -> Unit {
    override fun invoke() {
        onView(task)
    }
}
