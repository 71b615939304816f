/*
 * Fills a lazy grid with one card per entry of visibleAssets, resolving each item's key, content
 * type and body by index into that list and sharing one selectedIds state across all cards.
 */
package com.calsatec.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import com.calsatec.data.LibraryAsset

/**
 * Grid content renders one selectable card per visible asset.
 */
internal class AssetGridContent(
    private val visibleAssets: List<LibraryAsset>,
    private val multiSelect: Boolean,
    private val onSelected: (List<LibraryAsset>) -> Unit,
    private val selectedIds: MutableState<Set<String>>,
) : Function1<LazyGridScope, Unit> {
    override fun invoke(lazyGrid: LazyGridScope) {
        val itemContent = AssetItemContent(visibleAssets, multiSelect, onSelected, selectedIds)
        // Lazy grid keys must be unique, so asset ids may not repeat in visibleAssets.
        lazyGrid.items(
            count = visibleAssets.size,
            key = AssetItemKey(AssetIdKey, visibleAssets),
            span = null,
            contentType = AssetItemContentType(NoGridContentType, visibleAssets),
        ) { index ->
            itemContent.invoke(index)
        }
    }
}
