package com.calsatec.ui.components

import com.calsatec.data.LibraryAsset

/**
 * Stable keys keep selection state attached to the same asset.
 */
internal object AssetIdKey : Function1<LibraryAsset, Any> {
    /**
     * Ids must be unique among the grid's assets, since lazy keys cannot repeat.
     */
    override fun invoke(asset: LibraryAsset): Any =
        asset.id
}
