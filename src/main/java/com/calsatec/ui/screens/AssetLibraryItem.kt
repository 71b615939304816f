/*
 * Renders the project asset library as one lazy list entry and turns user actions into writes on
 * screen-level state. The constructor receives the state holders shared with the rest of the
 * screen. Each composition reads the current category and search query, builds one callback object
 * per action, and hands everything to ProjectAssetLibrarySection. Most callbacks only set holders
 * such as editor, delete, image source or preview state, which other code reads to show its UI.
 * The two reference removers instead call the repository and pass the returned workspace to
 * onWorkspaceChanged.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaCharacter
import com.calsatec.model.ProjectAsset
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

// Lazy list item that shows the project asset library and wires its callbacks to the screen state.
internal class AssetLibraryItem(
    private val project: VideoProject,
    private val selectedCategory: MutableState<String>,
    private val editingCharacter: MutableState<DramaCharacter?>,
    private val showCharacterEditor: MutableState<Boolean>,
    private val deletingCharacter: MutableState<DramaCharacter?>,
    private val pendingCharacterImageId: MutableState<String>,
    private val imageSourceTarget: MutableState<String>,
    private val showImageSourceChoice: MutableState<Boolean>,
    private val preview: MutableState<DramaAssetPreview?>,
    private val editingAsset: MutableState<ProjectAsset?>,
    private val assetEditorCategory: MutableState<String>,
    private val showAssetEditor: MutableState<Boolean>,
    private val deletingAsset: MutableState<ProjectAsset?>,
    private val pendingProjectAssetImageId: MutableState<String>,
    private val searchQuery: MutableState<String>,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        val project = project
        // Reading .value here subscribes this composition to the category and query holders, so a
        // change to either recomposes the section with the new filter.
        val selectedCategory = selectedCategory.value
        val query = searchQuery.value
        // Keyed on the holder object, not its value, so the same selector survives recompositions;
        // this.selectedCategory is needed because the local name now holds the String.
        val onCategorySelected = remember(this.selectedCategory) { CategorySelector(this.selectedCategory) }
        val onCharacterEditorOpen = remember(editingCharacter, showCharacterEditor) { CharacterEditorOpener(editingCharacter, showCharacterEditor) }
        val onCharacterEditorSave = remember(editingCharacter, showCharacterEditor) { CharacterEditorCloser(editingCharacter, showCharacterEditor) }
        val onCharacterDelete = remember(deletingCharacter) { CharacterDeleteRequester(deletingCharacter) }
        // Shares imageSourceTarget and showImageSourceChoice with the asset image requester below;
        // only the pending id holder differs between the two.
        val onCharacterImageRequest = remember(pendingCharacterImageId, imageSourceTarget, showImageSourceChoice) { ImageSourceRequester(pendingCharacterImageId, imageSourceTarget, showImageSourceChoice) }
        // Not remembered, so it is rebuilt on each composition and always captures the current
        // project, repository and onWorkspaceChanged.
        val onCharacterReferenceRemoved = CharacterReferenceRemover(onWorkspaceChanged, repository, project)
        val onCharacterReferencePreview = remember(preview) { CharacterReferencePreview(preview) }
        // New and existing asset editing write the same three holders; the new-asset path clears
        // editingAsset, while the edit path fills it.
        val onNewAsset = remember(editingAsset, assetEditorCategory, showAssetEditor) { NewAssetRequester(editingAsset, assetEditorCategory, showAssetEditor) }
        val onAssetEdit = remember(editingAsset, assetEditorCategory, showAssetEditor) { ExistingAssetEditRequester(editingAsset, assetEditorCategory, showAssetEditor) }
        val onAssetDelete = remember(deletingAsset) { AssetDeleteRequester(deletingAsset) }
        val onAssetImageRequest = remember(pendingProjectAssetImageId, imageSourceTarget, showImageSourceChoice) { AssetImageRequester(pendingProjectAssetImageId, imageSourceTarget, showImageSourceChoice) }
        val onAssetReferenceRemoved = AssetReferenceRemover(onWorkspaceChanged, repository, project)
        val onAssetPreview = remember(preview) { AssetPreviewOpener(preview) }
        ProjectAssetLibrarySection(
            project = project,
            selectedCategory = selectedCategory,
            searchQuery = query,
            onCategoryChanged = onCategorySelected,
            onCharacterEditorOpen = onCharacterEditorOpen,
            onCharacterEditorSave = onCharacterEditorSave,
            onCharacterDelete = onCharacterDelete,
            onCharacterImageRequest = onCharacterImageRequest,
            onCharacterReferenceRemoved = onCharacterReferenceRemoved,
            onCharacterReferencePreview = onCharacterReferencePreview,
            onNewAsset = onNewAsset,
            onAssetEdit = onAssetEdit,
            onAssetDelete = onAssetDelete,
            onAssetImageRequest = onAssetImageRequest,
            onAssetReferenceRemoved = onAssetReferenceRemoved,
            onAssetPreview = onAssetPreview
        )
    }
}
