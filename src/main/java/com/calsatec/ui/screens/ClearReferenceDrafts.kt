/*
 * Resets the prompt and the reference-image draft state to empty, and clears the saved draft paths
 * in preferences, when invoked as a no-argument callback.
 */
package com.calsatec.ui.screens

import android.net.Uri

internal class ClearReferenceDrafts(
    private val prefsManager: com.calsatec.data.PreferencesManager,
    private val positivePrompt: androidx.compose.runtime.MutableState<String>,
    private val referenceImageUris: androidx.compose.runtime.MutableState<List<Uri>>,
    private val referenceImageNames: androidx.compose.runtime.MutableState<Map<String, String>>
) : () -> Unit {
    override fun invoke() {
        positivePrompt.value = ""
        // This runs before the list is replaced so the helper still gets the current URIs; after
        // the next line it would see an empty list.
        clearReferenceImageDrafts(referenceImageUris.value)
        referenceImageUris.value = emptyList()
        referenceImageNames.value = emptyMap()
        prefsManager.clearImageReferenceDraftPaths()
    }
}
