/*
 * Shows the "select all" chip; each composition builds a SelectAllChipClick from the episode,
 * project, callback and repository this item holds.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

/**
 * 全选镜头选择 Chip 项
 */
internal class SelectAllChipItem(
    private val episode: DramaEpisode,
    private val project: VideoProject,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository
) {
    @Composable
    fun LazyItemScope.Content() {
        // Passed selected = false every time, so the chip never looks active even when every shot
        // is already selected.
        VideoChoiceChip(
            label = "全选",
            selected = false,
            onClick = SelectAllChipClick(episode, project, onWorkspaceChanged, repository)
        )
    }
}
