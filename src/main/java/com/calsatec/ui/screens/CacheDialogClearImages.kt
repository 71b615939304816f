/*
 * Builds a handler that deletes each image's local file, skipping entries with no path, then
 * empties the stored list and notifies and dismisses.
 */
package com.calsatec.ui.screens

import com.calsatec.data.PreferencesManager
import java.io.File

internal fun CacheDialogClearImages(
    prefsManager: PreferencesManager,
    onClearImages: () -> Unit,
    onDismiss: () -> Unit,
): () -> Unit {
    return {
        // Delete files
        prefsManager.generatedImages.forEach { it.localPath?.let { p -> File(p).delete() } }
        // The list is cleared whatever each delete returned.
        prefsManager.saveGeneratedImages(emptyList())
        onClearImages()
        onDismiss()
    }
}
