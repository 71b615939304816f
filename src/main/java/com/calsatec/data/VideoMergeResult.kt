/*
 * Carries a merge outcome, with the path and error defaulting to empty strings.
 */
package com.calsatec.data

data class VideoMergeResult(
    val success: Boolean,
    val outputPath: String = "",
    val error: String = ""
)
