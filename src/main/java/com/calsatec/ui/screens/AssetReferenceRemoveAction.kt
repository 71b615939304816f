/*
 * Callback that asks the repository to drop one reference from a project asset in the captured
 * project, then hands the workspace the repository returns to onWorkspaceChanged.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.ProjectAsset
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class AssetReferenceRemoveAction(
    private val onWorkspaceChanged: Function1<VideoWorkspace, Unit>,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
) : Function2<ProjectAsset, String, Unit> {
    override fun invoke(asset: ProjectAsset, referenceId: String) {
        // The project id is the one captured at construction, so every call targets that same
        // project.
        onWorkspaceChanged(repository.removeProjectAssetReference(project.id, asset.id, referenceId))
    }
}
