/*
 * Draws the resolution chip for one lazy-list index, labelled through videoParameterLabel and
 * shown selected when the project's defaultResolution equals that resolution; clicking it hands
 * onProjectChange an updated project through ResolutionChipClick.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calsatec.model.VideoProject

class ResolutionItemContent(
    private val items: List<String>,
    private val project: VideoProject,
    private val onProjectChange: (VideoProject) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val resolution = items[index]
        VideoChoiceChip(
            label = videoParameterLabel(resolution),
            selected = project.defaultResolution == resolution,
            onClick = ResolutionChipClick(onProjectChange, project, resolution),
        )
    }
}
