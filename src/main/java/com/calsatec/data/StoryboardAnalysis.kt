/*
 * Storyboard analysis result: episode title, shots, and a local-fallback flag with a warning.
 */
package com.calsatec.data

import com.calsatec.model.StoryboardShot

data class StoryboardAnalysis(
    val episodeTitle: String,
    val shots: List<StoryboardShot>,
    val usedLocalFallback: Boolean = false,
    val warning: String = ""
)
