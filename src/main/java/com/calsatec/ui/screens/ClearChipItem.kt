/*
 * Shows the chip that clears the shot selection, and on click runs a ClearChipClick built from
 * this item's episode, project, callback and repository.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

/**
 * 清空镜头选择 Chip 项
 */
internal class ClearChipItem(
    private val episode: DramaEpisode,
    private val project: VideoProject,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository
) {
    @Composable
    fun LazyItemScope.Content() {
        // selected is always false, so the chip does not reflect the current selection, and the
        // click acts on the episode held here rather than on any newer one.
        VideoChoiceChip(
            label = "清空选择",
            selected = false,
            onClick = ClearChipClick(episode, project, onWorkspaceChanged, repository)
        )
    }
}
