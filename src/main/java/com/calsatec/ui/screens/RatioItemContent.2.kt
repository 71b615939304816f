/*
 * Draws the ratio chip for one lazy-list index, labelled through videoParameterLabel and shown
 * selected when the project's defaultRatio equals that ratio; clicking it hands onProjectChange an
 * updated project through RatioChipClick.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calsatec.model.VideoProject

class RatioItemContent(
    private val items: List<String>,
    private val project: VideoProject,
    private val onProjectChange: (VideoProject) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val ratio = items[index]
        VideoChoiceChip(
            label = videoParameterLabel(ratio),
            selected = project.defaultRatio == ratio,
            onClick = RatioChipClick(onProjectChange, project, ratio),
        )
    }
}
