package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri

/**
 * Forwards the existing and newly picked URIs to persistReferenceImageDrafts and returns its URI
 * list and string map as is.
 */
private fun referenceImagePickerResult(
    context: Context,
    existing: List<Uri>,
    uris: List<Uri>
): Pair<List<Uri>, Map<String, String>> =
    persistReferenceImageDrafts(
        context,
        existing,
        uris
    )
