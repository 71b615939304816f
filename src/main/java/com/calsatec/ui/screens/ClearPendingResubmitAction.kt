/*
 * Sets the shared pending-resubmit entry back to null on every call, as a plain callback.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearPendingResubmitAction(
    private val pendingResubmitHistory: MutableState<QuickVideoHistoryEntry?>
) : () -> Unit {
    override fun invoke() {
        pendingResubmitHistory.value = null
    }
}
