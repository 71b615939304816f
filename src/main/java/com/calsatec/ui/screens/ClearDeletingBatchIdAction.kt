/*
 * A no-argument callable that clears the batch marked for deletion by setting the shared Compose
 * state to null.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearDeletingBatchIdAction(
    private val deletingBatchId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        deletingBatchId.value = null
    }
}
