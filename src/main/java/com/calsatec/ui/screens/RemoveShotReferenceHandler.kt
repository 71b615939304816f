/*
 * Handler that removes a reference image from one storyboard shot through the repository and
 * passes the updated workspace to the caller. It then clears the shared preview asset id.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.GeneratedImage
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

private class RemoveShotReferenceHandler(
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val episodeId: String,
    private val shot: StoryboardShot,
    private val previewAssetId: MutableState<String?>
) : (GeneratedImage) -> Unit {
    override fun invoke(image: GeneratedImage) {
        onWorkspaceChanged(repository.removeShotReferenceAsset(project.id, episodeId, shot.id, image.id))
        // The preview id is cleared whichever asset was being previewed, not only the removed
        // image.
        previewAssetId.value = null
    }
}
