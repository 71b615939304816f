/*
 * Marks every shot of one episode as selected when invoked, then hands the rewritten episode to
 * saveEpisode with the held project, workspace callback and repository.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

/**
 * 全选镜头点击事件
 */
internal class SelectAllChipClick(
    private val episode: DramaEpisode,
    private val project: VideoProject,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository
) : () -> Unit {
    override fun invoke() {
        saveEpisode(
            project = project,
            onWorkspaceChanged = onWorkspaceChanged,
            repository = repository,
            episode = episode.copy(shots = episode.shots.map { it.copy(selected = true) })
        )
    }
}
