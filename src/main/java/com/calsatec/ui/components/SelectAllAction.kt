package com.calsatec.ui.components

import androidx.compose.runtime.MutableState
import com.calsatec.data.LibraryAsset

/**
 * Confirms a multi-selection with the visible assets that are currently selected.
 */
internal class SelectAllAction(
    private val onSelected: (List<LibraryAsset>) -> Unit,
    private val visibleAssets: List<LibraryAsset>,
    private val selectedIds: MutableState<Set<String>>,
) : Function0<Unit> {
    override fun invoke() {
        // Follows visibleAssets order; selected ids not shown are dropped, and the list may be
        // empty.
        onSelected(visibleAssets.filter { asset -> asset.id in selectedIds.value })
    }
}
