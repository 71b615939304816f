/*
 * Stateless predicate that is true when an asset's MIME type starts with lowercase "image/", for
 * example "image/png".
 */
package com.calsatec.ui.screens

import com.calsatec.data.LibraryAsset

internal object IsImageAsset : Function1<LibraryAsset, Boolean> {
                    override fun invoke(it: LibraryAsset): Boolean =
                        it.mimeType.startsWith("image/")
}
