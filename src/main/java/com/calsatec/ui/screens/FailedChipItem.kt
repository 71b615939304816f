/*
 * Shows the "only failed" chip; each composition builds a FailedChipClick from the episode,
 * project, callback and repository given to this item.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

/**
 * 仅失败镜头选择 Chip 项
 */
internal class FailedChipItem(
    private val episode: DramaEpisode,
    private val project: VideoProject,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository
) {
    @Composable
    fun LazyItemScope.Content() {
        // Passed selected = false every time, so the chip never looks active even when only failed
        // shots are selected.
        VideoChoiceChip(
            label = "仅失败",
            selected = false,
            onClick = FailedChipClick(episode, project, onWorkspaceChanged, repository)
        )
    }
}
