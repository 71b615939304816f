/*
 * Confirms deletion of an analysis draft. It applies DramaScriptStageDraftRemove to the episode
 * through the repository, hands the returned workspace to onWorkspaceChanged, and then clears the
 * pending-deletion state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaAnalysisDraft
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class DramaScriptStageDraftDelete(
    private val episode: DramaEpisode?,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val target: DramaAnalysisDraft,
    private val deletingAnalysisDraft: MutableState<DramaAnalysisDraft?>
) : Function0<Unit> {
    override fun invoke() {
        // With no episode, nothing is removed, but the pending draft is still cleared either way.
        if (this.episode != null) {
            this.onWorkspaceChanged(
                this.repository.updateEpisode(this.project.id, this.episode.id, DramaScriptStageDraftRemove(this.target))
            )
        }
        this.deletingAnalysisDraft.value = null
    }
}
