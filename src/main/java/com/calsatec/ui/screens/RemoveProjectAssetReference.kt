/*
 * Removes one reference image from a project asset through the repository, then passes the
 * workspace the repository returns to onWorkspaceChanged.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.ProjectAsset
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class RemoveProjectAssetReference(
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject
) : (ProjectAsset, String) -> Unit {
    override fun invoke(asset: ProjectAsset, assetId: String) {
        // The repository call finishes before the callback runs, because its return value is the
        // callback's argument.
        onWorkspaceChanged(
            repository.removeProjectAssetReference(
                projectId = project.id,
                projectAssetId = asset.id,
                referenceAssetId = assetId
            )
        )
    }
}
