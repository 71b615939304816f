/*
 * Turns the project's unfinished WorkManager work into a set of batch IDs, falling back to an
 * empty set when anything throws.
 */
package com.calsatec.ui.screens

import androidx.work.WorkManager
import com.calsatec.model.VideoProject

internal class ActiveBatchIdsLoader(
    private val workManager: WorkManager,
    private val project: VideoProject,
) {
    suspend fun load(): Set<String> =
        runCatching {
            // Work is found by the drama_project_ tag, and each unfinished item yields its first
            // drama_batch_ tag with the prefix removed. Several items from one batch collapse into
            // one set entry.
            workManager
                .getWorkInfosByTag("drama_project_${project.id}")
                .get()
                .filter { info -> !info.state.isFinished }
                .mapNotNull { info ->
                    info.tags.firstOrNull { tag -> tag.startsWith("drama_batch_") }
                        ?.removePrefix("drama_batch_")
                }
                .toSet()
        }.getOrDefault(emptySet())
}
