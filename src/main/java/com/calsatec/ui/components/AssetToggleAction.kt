package com.calsatec.ui.components

import androidx.compose.runtime.MutableState
import com.calsatec.data.LibraryAsset

/**
 * Click action for an asset card: picks it directly, or toggles it in multi-select mode.
 */
internal class AssetToggleAction(
    private val multiSelect: Boolean,
    private val onSelected: (List<LibraryAsset>) -> Unit,
    private val asset: LibraryAsset,
    private val selected: Boolean,
    private val selectedIds: MutableState<Set<String>>,
) : Function0<Unit> {
    override fun invoke() {
        if (!multiSelect) {
            onSelected(listOf(asset))
        } else {
            // Toggling trusts the captured selected flag, so the action must be rebuilt whenever
            // this asset's selection changes.
            selectedIds.value =
                if (selected) selectedIds.value - asset.id else selectedIds.value + asset.id
        }
    }
}
