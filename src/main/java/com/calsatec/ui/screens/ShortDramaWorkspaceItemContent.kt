/*
 * Renders the project's character and asset library as one lazy-list item by handing
 * ProjectAssetLibrarySection a set of callbacks built from state holders shared with the enclosing
 * screen. The inline lambdas only write those holders (edit target, category, editor visibility,
 * preview targets), so the screen reacts when it next recomposes. The image-pick callbacks receive
 * the context, a launcher and a pending-target holder, which lets a later picker result be matched
 * to its character or asset. The import callbacks receive the repository, the project and
 * onWorkspaceChanged.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaCharacter
import com.calsatec.model.ProjectAsset
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

// List item that shows the project's character and asset library.
private class ShortDramaWorkspaceItemContent(
    private val project: VideoProject,
    private val selectedAssetCategory: MutableState<String>,
    private val editingCharacterId: MutableState<String?>,
    private val characterName: MutableState<String>,
    private val characterAppearance: MutableState<String>,
    private val characterPersonality: MutableState<String>,
    private val characterVoiceProfileId: MutableState<String?>,
    private val showCharacterEditor: MutableState<Boolean>,
    private val confirmDeleteCharacterId: MutableState<String?>,
    private val previewCharacterId: MutableState<String?>,
    private val previewCharacterAssetId: MutableState<String?>,
    private val editingProjectAssetId: MutableState<String?>,
    private val projectAssetCategory: MutableState<String>,
    private val showProjectAssetEditor: MutableState<Boolean>,
    private val confirmDeleteProjectAssetId: MutableState<String?>,
    private val previewProjectAssetId: MutableState<String?>,
    private val previewProjectAssetImageId: MutableState<String?>,
    private val context: Context,
    private val characterImagePicker: ManagedActivityResultLauncher<String, List<@JvmSuppressWildcards Uri>>,
    private val pendingCharacterImageTargetId: MutableState<String?>,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
    private val projectAssetImagePicker: ManagedActivityResultLauncher<String, List<@JvmSuppressWildcards Uri>>,
    private val pendingProjectAssetImageTargetId: MutableState<String?>,
) {
    // Runs as the item's composable content; it reads selectedAssetCategory.value, so changing the
    // category through onCategoryChange recomposes the section with the new selection.
    @Composable
    fun invoke(it: LazyItemScope) {
        // Adding and editing a project asset differ only in the target. Adding clears
        // editingProjectAssetId and uses the requested category. Editing stores the asset's id and
        // its own category. Both then set showProjectAssetEditor to true last, so the editor opens
        // with its target already in place. Adding and editing a character are built from the same
        // six state holders, with a separate handler class for each. The character preview stores
        // the character id and the chosen asset id as a pair, so one character can be previewed
        // with whichever of its assets the section reports.
        ProjectAssetLibrarySection(project = project, selectedCategory = selectedAssetCategory.value, onCategoryChange = ShortDramaWorkspaceCategoryChange(selectedAssetCategory = selectedAssetCategory), onAddCharacter = ShortDramaWorkspaceCharacterEditorOpen(editingCharacterId = editingCharacterId, characterName = characterName, characterAppearance = characterAppearance, characterPersonality = characterPersonality, characterVoiceProfileId = characterVoiceProfileId, showCharacterEditor = showCharacterEditor), onEditCharacter = ShortDramaWorkspaceCharacterEditorEdit(editingCharacterId = editingCharacterId, characterName = characterName, characterAppearance = characterAppearance, characterPersonality = characterPersonality, characterVoiceProfileId = characterVoiceProfileId, showCharacterEditor = showCharacterEditor), onDeleteCharacter = ShortDramaWorkspaceConfirmDeleteCharacter(confirmDeleteCharacterId = confirmDeleteCharacterId), onPickCharacterImage = ShortDramaWorkspaceCharacterImagePick(context = context, characterImagePicker = characterImagePicker, pendingCharacterImageTargetId = pendingCharacterImageTargetId), onImportCharacter = ShortDramaWorkspaceCharacterSaved(onWorkspaceChanged = onWorkspaceChanged, repository = repository, project = project), onPreviewCharacter = { character: DramaCharacter, assetId: String ->
            previewCharacterId.value = character.id
            previewCharacterAssetId.value = assetId
        }, onAddProjectAsset = { category: String ->
            editingProjectAssetId.value = null
            projectAssetCategory.value = category
            showProjectAssetEditor.value = true
        }, onEditProjectAsset = { asset: ProjectAsset ->
            editingProjectAssetId.value = asset.id
            projectAssetCategory.value = asset.category
            showProjectAssetEditor.value = true
        }, onDeleteProjectAsset = ShortDramaWorkspaceConfirmDeleteProjectAsset(confirmDeleteProjectAssetId = confirmDeleteProjectAssetId), onPickProjectAssetImage = ShortDramaWorkspaceProjectAssetImagePick(context = context, projectAssetImagePicker = projectAssetImagePicker, pendingProjectAssetImageTargetId = pendingProjectAssetImageTargetId), onImportProjectAsset = ShortDramaWorkspaceProjectAssetSaved(onWorkspaceChanged = onWorkspaceChanged, repository = repository, project = project), onPreviewProjectAsset = ShortDramaWorkspacePreviewProjectAsset(previewProjectAssetId = previewProjectAssetId, previewProjectAssetImageId = previewProjectAssetImageId))
    }
}
