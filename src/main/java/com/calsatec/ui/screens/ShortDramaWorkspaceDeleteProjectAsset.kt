/*
 * Closes the asset-delete confirmation, removes one asset from the given project through the
 * repository, and passes the workspace it returns to the caller.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class ShortDramaWorkspaceDeleteProjectAsset(
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val projectAssetId: String,
    private val confirmDeleteProjectAssetId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Cleared before the delete, so the confirmation closes even if the repository call
        // throws.
        confirmDeleteProjectAssetId.value = null
        onWorkspaceChanged(repository.deleteProjectAsset(project.id, projectAssetId))
    }
}
