/*
 * Predicate that is true for assets whose MIME type starts with lowercase "video/", such as
 * "video/mp4".
 */
package com.calsatec.ui.screens

import com.calsatec.data.LibraryAsset

internal object IsVideoAsset : Function1<LibraryAsset, Boolean> {
                    override fun invoke(it: LibraryAsset): Boolean =
                        it.mimeType.startsWith("video/")
}
