/*
 * Deletes one output version through the repository, passes the returned workspace to the caller,
 * then clears the pending-deletion id.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class DeleteOutputVersionAction(
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episode: DramaEpisode,
    private val versionId: String,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val deletingVersionId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        onWorkspaceChanged(repository.deleteOutputVersion(project.id, episode.id, versionId))
        // This runs only after the repository call returns, so if that call throws, the id stays
        // set.
        deletingVersionId.value = null
    }
}
