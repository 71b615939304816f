/*
 * Same test as IsImageAsset: "image/jpeg" gives true, while "IMAGE/jpeg" or an empty type gives
 * false.
 */
package com.calsatec.ui.screens

import com.calsatec.data.LibraryAsset

internal object IsImageAssetAlt : Function1<LibraryAsset, Boolean> {
                    override fun invoke(it: LibraryAsset): Boolean =
                        it.mimeType.startsWith("image/")
}
