/*
 * Binds one task to the copy-log callback, giving a no-argument handler that forwards it.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ImageGenerationTask

private class CopyLogAction(
    private val onCopyLog: (ImageGenerationTask) -> Unit,
    private val task: ImageGenerationTask
) : () -> Unit {
    override fun invoke() {
        onCopyLog(task)
    }
}
