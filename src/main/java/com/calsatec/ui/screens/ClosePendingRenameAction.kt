/*
 * Callable that clears the pending rename task by setting the shared state to null.
 */
package com.calsatec.ui.screens

import com.calsatec.data.UnifiedAppApi

private class ClosePendingRenameAction(
    private val pendingRenameTask: androidx.compose.runtime.MutableState<UnifiedAppApi.RemoteTask?>,
) : () -> Unit {
    override fun invoke() {
        pendingRenameTask.value = null
    }
}
