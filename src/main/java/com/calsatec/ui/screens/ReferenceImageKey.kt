/*
 * Keys each image by its Uri string and ignores the index, so two equal Uris get the same key.
 */
package com.calsatec.ui.screens

import android.net.Uri

private data object ReferenceImageKey : Function2<Int, Uri, String> {
    override fun invoke(index: Int, uri: Uri): String = uri.toString()
}
