/*
 * Deselects every shot of one episode when invoked, then hands the rewritten episode to
 * saveEpisode together with the held project, workspace callback and repository.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

/**
 * 清空镜头点击事件
 */
internal class ClearChipClick(
    private val episode: DramaEpisode,
    private val project: VideoProject,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository
) : () -> Unit {
    override fun invoke() {
        // Any earlier selection is discarded; an episode with no shots still goes through
        // saveEpisode with an empty list.
        saveEpisode(
            project = project,
            onWorkspaceChanged = onWorkspaceChanged,
            repository = repository,
            episode = episode.copy(shots = episode.shots.map { it.copy(selected = false) })
        )
    }
}
