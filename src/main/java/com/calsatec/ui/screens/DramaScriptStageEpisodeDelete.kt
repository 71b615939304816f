/*
 * Confirms deletion of an episode. It records where the episode sat, deletes it through the
 * repository, picks a neighbouring episode to select from the returned workspace, then publishes
 * that workspace and clears the pending-deletion state. The selection is reported before the
 * workspace change.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class DramaScriptStageEpisodeDelete(
    private val project: VideoProject,
    private val repository: VideoProjectRepository,
    private val target: DramaEpisode,
    private val onEpisodeSelected: (String) -> Unit,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val deletingEpisode: MutableState<DramaEpisode?>
) : Function0<Unit> {
    override fun invoke() {
        // The index is taken from the project before deletion, and coerceAtLeast(0) turns a
        // missing target (-1) into 0. For example, deleting the second of three episodes gives 1,
        // which then selects the former third.
        val oldIndex: Int = this.project.episodes.indexOfFirst { item -> item.id == this.target.id }.coerceAtLeast(0)
        val updated: VideoWorkspace = this.repository.deleteEpisode(this.project.id, this.target.id)
        // If the project is missing from the result, episodes is empty: lastIndex is -1,
        // getOrNull(-1) gives null, and an empty id is selected.
        val updatedProject: VideoProject? = updated.projects.firstOrNull { item -> item.id == this.project.id }
        val episodes: List<DramaEpisode> = updatedProject?.episodes ?: emptyList()
        // Select the episode that now sits at the deleted one's position, else the last one, else none.
        this.onEpisodeSelected((episodes.getOrNull(oldIndex.coerceAtMost(episodes.lastIndex)) ?: episodes.lastOrNull())?.id ?: "")
        this.onWorkspaceChanged(updated)
        this.deletingEpisode.value = null
    }
}
