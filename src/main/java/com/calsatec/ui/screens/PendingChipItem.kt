/*
 * Shows the "not generated" chip; a click runs a PendingChipClick over the episode this item was
 * built with, so the item must be rebuilt to act on newer shots.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

/**
 * 未生成镜头选择 Chip 项
 */
internal class PendingChipItem(
    private val episode: DramaEpisode,
    private val project: VideoProject,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository
) {
    @Composable
    fun LazyItemScope.Content() {
        // Passed selected = false every time, so the chip's look does not reflect which shots are
        // currently selected.
        VideoChoiceChip(
            label = "未生成",
            selected = false,
            onClick = PendingChipClick(episode, project, onWorkspaceChanged, repository)
        )
    }
}
