/*
 * Predicate that keeps library assets whose MIME type begins with the image/ prefix, such as
 * image/png.
 */
package com.calsatec.ui.screens

import com.calsatec.data.LibraryAsset

private object ImageAssetFilter : (LibraryAsset) -> Boolean {
    override fun invoke(asset: LibraryAsset): Boolean {
        return asset.mimeType.startsWith("image/")
    }
}
