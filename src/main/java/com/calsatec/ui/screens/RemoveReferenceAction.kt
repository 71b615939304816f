/*
 * Callback that removes one reference image from its owner, publishes the updated workspace, then
 * moves the preview to another reference or closes it.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.GeneratedImage
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoReferenceAsset
import com.calsatec.model.VideoWorkspace

private class RemoveReferenceAction(
    private val target: DramaAssetPreview,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val references: List<VideoReferenceAsset>,
    private val preview: MutableState<DramaAssetPreview?>
) : (GeneratedImage) -> Unit {
    override fun invoke(image: GeneratedImage) {
        // Only the exact owner type character goes to the character store; any other owner type is
        // treated as a project asset.
        val updated = if (target.ownerType == "character") {
            repository.removeCharacterReference(project.id, target.ownerId, image.id)
        } else {
            repository.removeProjectAssetReference(project.id, target.ownerId, image.id)
        }
        onWorkspaceChanged(updated)
        // This uses the list captured at construction, not the updated workspace. With references
        // a and b, removing a switches the preview to b, and removing the last one closes the
        // preview.
        val remaining = references.filter { it.id != image.id }
        preview.value = if (remaining.isEmpty()) null else target.copy(referenceId = remaining.first().id)
    }
}
