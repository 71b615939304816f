/*
 * Shows a project's episodes as a horizontal row of choice chips, followed by a chip that creates
 * a new episode. Tapping an episode chip writes its id into selectedEpisodeId, and each chip's
 * selected state is derived from that id. The create chip goes through the repository, then
 * publishes the new workspace and selects the newest episode.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

@Composable
private fun LazyItemScope.EpisodeRowItem(
    project: VideoProject,
    selectedEpisodeId: MutableState<String>,
    repository: VideoProjectRepository,
    onWorkspaceChanged: (VideoWorkspace) -> Unit,
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keying by episode id keeps each chip's identity stable when episodes are added or
        // reordered.
        items(
            items = project.episodes,
            key = { episode -> episode.id },
            contentType = { null },
        ) { episode ->
            VideoChoiceChip(
                label = episode.title,
                selected = selectedEpisodeId.value == episode.id,
                onClick = { selectedEpisodeId.value = episode.id },
            )
        }
        item {
            VideoChoiceChip(
                label = "+ 新建一集",
                selected = false,
                onClick = {
                    repository.createEpisode(project.id) { workspace ->
                        onWorkspaceChanged(workspace)
                        // This runs after onWorkspaceChanged and picks the last episode of the
                        // matching project as the new one; if the project is missing or has no
                        // episodes, the previous selection is kept.
                        selectedEpisodeId.value = workspace.projects
                            .firstOrNull { it.id == project.id }?.episodes?.lastOrNull()?.id ?: selectedEpisodeId.value
                    }
                },
            )
        }
    }
}
