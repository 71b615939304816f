/*
 * Removes one reference image from the previewed character and then moves the preview selection to
 * a nearby asset. The asset list comes from the constructor, so it reflects the state from before
 * the removal. The preview closes once no assets remain.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaCharacter
import com.calsatec.model.GeneratedImage
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoReferenceAsset
import com.calsatec.model.VideoWorkspace

import kotlin.jvm.functions.Function1

internal class RemoveReferenceImageAction constructor(
    private val viewerImages: List<GeneratedImage>,
    private val previewAssets: List<VideoReferenceAsset>,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val previewProject: VideoProject,
    private val previewCharacter: DramaCharacter,
    private val previewCharacterAssetId: MutableState<String?>,
    private val previewCharacterId: MutableState<String?>
) : Function1<GeneratedImage, Unit> {
    public override operator fun invoke(image: GeneratedImage) {
        // The index is clamped to at least 0, so an image missing from viewerImages (indexOfFirst
        // returns -1) counts as position 0.
        var position = viewerImages.indexOfFirst {
            it.id == image.id
        }.coerceAtLeast(minimumValue = 0)
        // Built from the list as it was before removal. Example: removing the last of a, b, c
        // leaves [a, b]; position 2 is clamped to 1, which selects b.
        val remainingAssetIds = previewAssets.map {
            it.id
        }.filterNot {
            it == image.id
        }
        val nextWorkspace = repository.removeCharacterReference(previewProject.id, previewCharacter.id, image.id)
        onWorkspaceChanged(nextWorkspace)
        // Keep the selection near the removed image's position, or clear it when nothing is left
        previewCharacterAssetId.value = remainingAssetIds.getOrNull(position.coerceAtMost(maximumValue = remainingAssetIds.size.minus(other = 1).coerceAtLeast(minimumValue = 0)))
        // If the list is empty, getOrNull above already set the asset to null; here the preview
        // character is cleared too.
        if (remainingAssetIds.isEmpty()) {
            previewCharacterId.value = null
        }
    }
}
