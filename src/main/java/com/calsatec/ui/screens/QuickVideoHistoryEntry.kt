/*
 * Pairs a storyboard shot with the project and episode it belongs to.
 */
package com.calsatec.ui.screens

import com.calsatec.model.StoryboardShot

internal data class QuickVideoHistoryEntry(
    val projectId: String,
    val episodeId: String,
    val projectTitle: String,
    val shot: StoryboardShot,
)
