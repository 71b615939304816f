/*
 * Callable that empties the shared batch-selection state, deselecting every batch.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearBatchSelection(
    private val selectedBatchIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        selectedBatchIds.value = emptySet()
    }
}
