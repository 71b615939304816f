/*
 * A predicate that keeps library assets whose MIME type starts with image/.
 */
package com.calsatec.ui.screens

import com.calsatec.data.LibraryAsset

internal object ImageMimeTypeFilter : (LibraryAsset) -> Boolean {
  override fun invoke(asset: LibraryAsset) = asset.mimeType.startsWith("image/")
}
