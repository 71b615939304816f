/*
 * Wraps a preview callback and a fixed Uri into a no-argument function that previews that image.
 */
package com.calsatec.ui.screens

import android.net.Uri

private class PreviewReferenceImage(
    private val onPreview: (Uri) -> Unit,
    private val uri: Uri
) : () -> Unit {
    override fun invoke() = onPreview(uri)
}
