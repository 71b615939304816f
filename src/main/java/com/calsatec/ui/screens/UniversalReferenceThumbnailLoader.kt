/*
 * Loads a thumbnail bitmap for one Uri as a suspend function of a scope, delegating to
 * loadReferenceMediaThumbnail with the video flag; the scope goes unused.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal class UniversalReferenceThumbnailLoader(
    private val context: Context,
    private val uri: Uri,
    private val isVideo: Boolean
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? =
        context.loadReferenceMediaThumbnail(uri, isVideo)
}
