/*
 * Reports a stage's completion, attention flag and summary, with counts defaulting to zero.
 */
package com.calsatec.ui.screens

internal data class DramaStageProgress(
    val stageId: String,
    val complete: Boolean,
    val attention: Boolean,
    val summary: String,
    val assets: Int = 0,
    val shots: Int = 0,
    val total: Int = 0
)
