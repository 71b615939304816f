/*
 * Turns a per-asset content type function into an index-based one by looking up items[index].
 */
package com.calsatec.ui.components

import com.calsatec.data.LibraryAsset

class AssetItemContentType(
    private val contentType: (LibraryAsset) -> Any?,
    private val items: List<LibraryAsset>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
