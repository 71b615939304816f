/*
 * Immutable root holding a schema version number and the project and batch lists.
 */
package com.calsatec.model

data class VideoWorkspace(
    val schemaVersion: Int = 15,
    val projects: List<VideoProject> = emptyList(),
    val batches: List<VideoGenerationBatch> = emptyList()
)
