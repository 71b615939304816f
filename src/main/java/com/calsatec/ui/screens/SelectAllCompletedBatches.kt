/*
 * Callable that replaces the shared selection with the ids of batches whose status equals exactly
 * "completed". Earlier selections are dropped rather than merged, and toSet collapses duplicate
 * ids.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.VideoGenerationBatch

internal class SelectAllCompletedBatches(
    private val batches: List<VideoGenerationBatch>,
    private val selectedBatchIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        selectedBatchIds.value = batches.filter { it.status == "completed" }.map { it.id }.toSet()
    }
}
