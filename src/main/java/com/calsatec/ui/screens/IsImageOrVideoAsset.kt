/*
 * Predicate that is true for MIME types beginning "image/" or "video/"; "audio/mpeg" gives false,
 * and so does an empty type.
 */
package com.calsatec.ui.screens

import com.calsatec.data.LibraryAsset

internal object IsImageOrVideoAsset : Function1<LibraryAsset, Boolean> {
                    override fun invoke(it: LibraryAsset): Boolean =
                        it.mimeType.startsWith("image/") || it.mimeType.startsWith("video/")
}
