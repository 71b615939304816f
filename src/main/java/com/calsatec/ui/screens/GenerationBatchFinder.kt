/*
 * Finds one generation batch by ID in the repository's loaded data, returning null when none
 * matches.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.VideoGenerationBatch

private class GenerationBatchFinder(
    private val repository: VideoProjectRepository,
    private val batchId: String,
) {
    /**
     * Each call loads the data again. If IDs repeat, the first batch in list order wins.
     */
    suspend fun find(): VideoGenerationBatch? =
        repository.load().batches.firstOrNull { it.id == batchId }
}
