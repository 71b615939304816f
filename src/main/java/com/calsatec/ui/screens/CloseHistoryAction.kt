/*
 * Callable that hides the history panel by setting the shared flag to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseHistoryAction(
    private val showHistory: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showHistory.value = false
    }
}
