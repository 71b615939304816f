/*
 * Turns a per-asset key function into an index-based key by looking up items[index].
 */
package com.calsatec.ui.components

import com.calsatec.data.LibraryAsset

class AssetItemKey(
    private val key: (LibraryAsset) -> Any,
    private val items: List<LibraryAsset>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        key(items[index])
}
