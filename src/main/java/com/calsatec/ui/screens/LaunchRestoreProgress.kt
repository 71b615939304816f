/*
 * Gives a callback that publishes restore progress text into Compose state through a coroutine
 * launched in the given scope.
 */
package com.calsatec.ui.screens

import kotlinx.coroutines.launch

internal class LaunchRestoreProgress(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val historyRestoreProgress: androidx.compose.runtime.MutableState<String?>
) : (String) -> Unit {
    override fun invoke(progress: String) {
        // The write is not synchronous; it happens when the launched coroutine runs.
        scope.launch {
            historyRestoreProgress.value = progress
        }
    }
}
