package com.calsatec.ui.screens

/**
 * complete and attention are independent flags, so both can be true together.
 */
private data class DramaStageProgress(
    val stageId: String,
    val complete: Boolean,
    val attention: Boolean,
    val summary: String
)
