/*
 * Turns selected library assets into reference-image drafts. It names each asset by file URI,
 * persists the URIs on the IO dispatcher, and merges the names with existing ones. It then updates
 * Compose state and saves the paths and names to preferences, in that order.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calsatec.data.LibraryAsset
import com.calsatec.data.PreferencesManager
import com.calsatec.data.queryLocalDisplayName
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveReferenceImageDrafts(
  private val selected: List<LibraryAsset>,
  private val prefsManager: PreferencesManager,
  private val context: Context,
  private val existing: List<Uri>,
  private val uris: List<Uri>,
  private val referenceImageNames: MutableState<Map<String, String>>,
  private val referenceImageUris: MutableState<List<Uri>>
) {
  suspend operator fun invoke() {
    // On duplicate paths, the last asset's name wins because associate keeps the last key.
    val selectedNames = selected.associate { asset ->
      val uri = Uri.fromFile(File(asset.path)).toString()
      // A blank asset name falls back to the display name queried for the local file URI.
      uri to asset.name.ifBlank { queryLocalDisplayName(context, Uri.fromFile(File(asset.path))) }
    }
    val (savedUris, copiedNames) = withContext(Dispatchers.IO) {
      persistReferenceImageDrafts(context, existing, uris)
    }
    val mergedNames = mergeReferenceImageNames(
      referenceImageNames.value,
      savedUris,
      copiedNames,
      selectedNames
    )
    referenceImageUris.value = savedUris
    referenceImageNames.value = mergedNames
    // Paths come only from URIs that have one; URIs with a null path are left out.
    prefsManager.saveImageReferenceDraftPaths(savedUris.mapNotNull { it.path })
    prefsManager.saveImageReferenceDraftNames(mergedNames)
  }
}
