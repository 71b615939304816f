/*
 * Resets the shared pending-delete history entry to null, so no entry awaits delete confirmation.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Dismisses the pending history delete confirmation.
 */
internal class QuickVideoClearPendingDelete(
    private val pendingDeleteHistory: MutableState<QuickVideoHistoryEntry?>,
) : () -> Unit {

    override fun invoke() {
        pendingDeleteHistory.value = null
    }
}
