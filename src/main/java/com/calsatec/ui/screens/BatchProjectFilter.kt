/*
 * Predicate that keeps only generation batches whose projectId equals the id of the project given
 * at construction.
 */
package com.calsatec.ui.screens

import com.calsatec.model.VideoGenerationBatch
import com.calsatec.model.VideoProject

internal class BatchProjectFilter(private val currentProject: VideoProject) : (VideoGenerationBatch) -> Boolean {
    override fun invoke(it: VideoGenerationBatch): Boolean = it.projectId == currentProject.id
}
