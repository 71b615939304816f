/*
 * Turns selected generated images into saved reference-image drafts. It builds display names for
 * images whose local file exists, persists the draft URIs on the IO dispatcher, and merges old and
 * new names. It then writes the result to Compose state and preferences. It must run in a
 * coroutine, and the state writes happen after the IO step returns.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.generatedImageDisplayName
import com.calsatec.model.GeneratedImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveGeneratedImageDrafts(
  private val selected: List<GeneratedImage>,
  private val prefsManager: PreferencesManager,
  private val context: Context,
  private val existing: List<Uri>,
  private val sourceUris: List<Uri>,
  private val referenceImageNames: MutableState<Map<String, String>>,
  private val referenceImageUris: MutableState<List<Uri>>
) {
  suspend operator fun invoke() {
    // Drops images with no local path or with a missing file, and keys each name by its file URI
    // string.
    val selectedNames = selected.mapNotNull { image ->
      image.localPath
        ?.takeIf { File(it).isFile }
        ?.let { Uri.fromFile(File(it)).toString() to generatedImageDisplayName(image) }
    }.toMap()
    // The pair holds the saved URIs and the names taken from copied files.
    val (savedUris, copiedNames) = withContext(Dispatchers.IO) {
      persistReferenceImageDrafts(context, existing, sourceUris)
    }
    val mergedNames = mergeReferenceImageNames(
      referenceImageNames.value,
      savedUris,
      copiedNames,
      selectedNames
    )
    referenceImageUris.value = savedUris
    referenceImageNames.value = mergedNames
    // Only URIs that have a path are stored; URIs with a null path are skipped.
    prefsManager.saveImageReferenceDraftPaths(savedUris.mapNotNull { it.path })
    prefsManager.saveImageReferenceDraftNames(mergedNames)
  }
}
