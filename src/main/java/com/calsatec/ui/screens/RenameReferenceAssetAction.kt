/*
 * Callable that stores a new name for a reference asset, passes the resulting workspace to the
 * caller and then closes the renaming state. Which repository call it uses depends on how the shot
 * uses the asset.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoReferenceAsset
import com.calsatec.model.VideoWorkspace

internal class RenameReferenceAssetAction(
    private val asset: VideoReferenceAsset,
    private val shot: StoryboardShot,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episodeId: String,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val renameText: MutableState<String>,
    private val renamingAsset: MutableState<VideoReferenceAsset?>
) : () -> Unit {
    override fun invoke() {
        // An asset used as the shot's first or last frame is renamed by project and asset id. Any
        // other asset is renamed within this episode's shot. For example, an asset whose id equals
        // lastFrameReferenceAssetId takes the first branch.
        val workspace = if (asset.id == shot.firstFrameReferenceAssetId || asset.id == shot.lastFrameReferenceAssetId) {
            repository.renameReferenceAsset(project.id, asset.id, renameText.value)
        } else {
            repository.renameShotReferenceAsset(project.id, episodeId, shot.id, asset.id, renameText.value)
        }
        onWorkspaceChanged(workspace)
        // The name is taken from renameText exactly as typed, with no trimming or empty check
        // here.
        renamingAsset.value = null
    }
}
