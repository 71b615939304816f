/*
 * Selects the shots whose status is "draft" or "failed" and clears the flag on every other shot,
 * then passes the result to saveEpisode with the held project, callback and repository.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

/**
 * 未生成镜头点击事件
 */
internal class PendingChipClick(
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
            episode = episode.copy(shots = episode.shots.map { shot ->
                shot.copy(selected = shot.status in setOf("draft", "failed"))
            })
        )
    }
}
