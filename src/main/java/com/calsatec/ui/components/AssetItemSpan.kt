/*
 * Adapts a per-asset span function to the index-based form a lazy grid takes, passing the span
 * scope through and fetching the asset from items.
 */
package com.calsatec.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.calsatec.data.LibraryAsset

class AssetItemSpan(
    private val span: (LazyGridItemSpanScope, LibraryAsset) -> GridItemSpan,
    private val items: List<LibraryAsset>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan =
        span(scope, items[index])
}
