/*
 * Clears the pending interrupted task, so no retry prompt has a task to show.
 */
package com.calsatec.ui.screens

internal class DismissInterruptedRetry(
    private val interruptedRetryTask: androidx.compose.runtime.MutableState<com.calsatec.model.ImageGenerationTask?>
) : () -> Unit {
    override fun invoke() {
        interruptedRetryTask.value = null
    }
}
