package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.VideoProject

internal class ProjectItemSelect(
    private val project: VideoProject,
    private val selectedProjectId: MutableState<String>,
    private val selectedEpisodeId: MutableState<String>,
    private val showProjects: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Both ids are updated together so the episode id never points into the previously chosen
     * project.
     */
    override fun invoke() {
        selectedProjectId.value = project.id
        // Picking a project preselects its first episode, or none if it has no episodes.
        selectedEpisodeId.value = project.episodes.firstOrNull()?.id ?: ""
        showProjects.value = false
    }
}
