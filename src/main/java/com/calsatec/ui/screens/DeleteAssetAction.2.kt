/*
 * Callback that deletes one asset from a project through the repository, passes the returned
 * workspace to the listener, then clears the pending-deletion state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.ProjectAsset
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

private class DeleteAssetAction(
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val asset: ProjectAsset,
    private val deletingAsset: MutableState<ProjectAsset?>
) : () -> Unit {
    override fun invoke() {
        onWorkspaceChanged(repository.deleteProjectAsset(project.id, asset.id))
        // This runs only after the repository call returns, so an exception from the delete leaves
        // the asset still marked for deletion.
        deletingAsset.value = null
    }
}
