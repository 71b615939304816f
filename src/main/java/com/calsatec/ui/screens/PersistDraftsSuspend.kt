/*
 * Persists the given URIs as new reference-image drafts and returns the persisted URIs together
 * with a name map.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri

internal class PersistDraftsSuspend(
    private val context: Context,
    private val uris: List<Uri>
) {
    suspend operator fun invoke(): Pair<List<Uri>, Map<String, String>> {
        return persistReferenceImageDrafts(
            context = context,
            oldDraftPaths = emptyList(),
            uris = uris,
            maxReferenceImages = uris.size.coerceAtLeast(9)
        )
    }
}
