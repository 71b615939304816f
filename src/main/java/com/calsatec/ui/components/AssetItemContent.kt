/*
 * Draws one asset card for a grid index, reading its selected flag from the shared id set and
 * attaching a remembered click action.
 */
package com.calsatec.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calsatec.data.LibraryAsset

/**
 * Grid item renderer for selectable asset cards.
 */
class AssetItemContent(
    private val items: List<Any?>,
    private val multiSelect: Boolean,
    private val onSelected: (List<LibraryAsset>) -> Unit,
    private val selectedIds: MutableState<Set<String>>,
) {
    @Composable
    fun invoke(index: Int) {
        val asset = items[index] as LibraryAsset
        val selected = asset.id in selectedIds.value
        // Keying on selected rebuilds the action when the asset flips, since AssetToggleAction
        // keeps the flag it was built with.
        val onClick = remember(multiSelect, onSelected, asset, selectedIds, selected) {
            AssetToggleAction(multiSelect, onSelected, asset, selected, selectedIds)
        }
        LibraryAssetCard(
            asset = asset,
            selected = selected,
            onClick = onClick,
        )
    }
}
