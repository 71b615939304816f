/*
 * Fills an episode dropdown with one item per episode of the project, showing its title and shot
 * count. Picking an item writes its id into the shared selection state and closes the menu through
 * the visibility state.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsatec.model.VideoProject
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.textPrimary

private class EpisodeDropdownContent(
    private val project: VideoProject?,
    private val selectedEpisodeId: MutableState<String?>,
    private val showEpisodes: MutableState<Boolean>
) {
    @Composable
    internal operator fun ColumnScope.invoke() {
        // A null project or an empty episode list leaves the menu with no items.
        project?.episodes.orEmpty().forEach { episode ->
            DropdownMenuItem(
                text = {
                    Text(
                        text = "${episode.title} · ${episode.shots.size} 个分镜",
                        color = if (episode.id == selectedEpisodeId.value) accentGreen else textPrimary
                    )
                },
                onClick = {
                    selectedEpisodeId.value = episode.id
                    showEpisodes.value = false
                }
            )
        }
    }
}
