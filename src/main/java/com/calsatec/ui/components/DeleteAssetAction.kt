/*
 * Deletes one asset, reloads the library, picks a new preview from what is left, and closes the
 * delete dialog. All four steps run in order on the shared states, so the UI sees the reloaded
 * data before the preview is chosen.
 */
package com.calsatec.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calsatec.data.AssetLibraryData
import com.calsatec.data.AssetLibraryStore
import com.calsatec.data.LibraryAsset

internal class DeleteAssetAction(
    private val context: Context,
    private val asset: LibraryAsset,
    private val libraryState: MutableState<AssetLibraryData>,
    private val selectedCategoryState: MutableState<String?>,
    private val previewAssetState: MutableState<LibraryAsset?>,
    private val deleteTargetState: MutableState<LibraryAsset?>,
) : () -> Unit {
    /**
     * The store call comes first so that load returns data that already reflects the deletion.
     */
    override fun invoke() {
        AssetLibraryStore.deleteAsset(context, asset)
        // The preview is built from the reloaded list, filtered to the current category and with
        // the deleted id excluded, so it never points at the removed asset; an empty result gives
        // null.
        libraryState.value = AssetLibraryStore.load(context)
        // 删除后预览切换为当前分类剩余素材中 addedAt 最新的一项
        previewAssetState.value =
            libraryState.value.assets
                .filter {
                    // A null selection matches every asset, so with no category chosen the preview
                    // may come from any category.
                    selectedCategoryState.value == null ||
                        it.category == selectedCategoryState.value
                }
                .filter { it.id != asset.id }
                .sortedWith(AddedAtDescendingComparator<LibraryAsset>())
                .firstOrNull()
        // The dialog is closed last, after the library and preview states are updated.
        deleteTargetState.value = null
    }
}
