/*
 * Builds an updated copy of the project from the edit form's text states and passes it to the
 * confirm callback. Each text value is trimmed before it is stored.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.VideoProject

internal class EditDramaProjectConfirm(
    private val onConfirm: (VideoProject) -> Unit,
    private val project: VideoProject,
    private val title: MutableState<String>,
    private val description: MutableState<String>,
    private val platform: MutableState<String>,
    private val genre: MutableState<String>,
    private val audience: MutableState<String>,
    private val style: MutableState<String>,
    private val duration: MutableState<String>,
    private val budget: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A blank title keeps the old title, while the other text fields are saved trimmed even if
        // empty. Duration that does not parse becomes 60, and values below 1 rise to 1, so "0"
        // gives 1. A budget that does not parse becomes 0.0, and negatives are raised to 0.0.
        val nextProject = project.copy(
            title = title.value.trim().ifBlank { project.title },
            description = description.value.trim(),
            stylePrompt = style.value.trim(),
            targetPlatform = platform.value.trim(),
            genre = genre.value.trim(),
            targetAudience = audience.value.trim(),
            targetEpisodeDurationSeconds = duration.value.toIntOrNull()?.coerceAtLeast(1) ?: 60,
            budgetLimit = budget.value.toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0,
        )
        onConfirm(nextProject)
    }
}
