/*
 * Fills a lazy grid with one card per visible asset, and tapping a card stores that asset in the
 * shared preview state.
 */
package com.calsatec.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import com.calsatec.data.LibraryAsset

internal class AssetGridContent(
    private val visibleAssets: List<LibraryAsset>,
    private val previewAsset: MutableState<LibraryAsset?>
) : Function1<LazyGridScope, Unit> {
    override fun invoke(
        `$this$LazyVerticalGrid`: LazyGridScope
    ) {
        // Keying items by id lets the grid keep each card's state with its asset when the list is
        // reordered or filtered.
        `$this$LazyVerticalGrid`.items(
            visibleAssets,
            key = { it.id }
        ) { asset ->
            LibraryAssetCard(asset) { previewAsset.value = asset }
        }
    }
}
