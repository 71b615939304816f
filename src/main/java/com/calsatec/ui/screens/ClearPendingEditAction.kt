/*
 * Sets the shared pending-edit entry back to null on every call, as a plain callback.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearPendingEditAction(
    private val pendingEditHistory: MutableState<QuickVideoHistoryEntry?>
) : () -> Unit {
    override fun invoke() {
        pendingEditHistory.value = null
    }
}
