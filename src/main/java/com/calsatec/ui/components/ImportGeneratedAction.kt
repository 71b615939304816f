/*
 * Imports the generated images the user picked into the asset library, then reloads the shared
 * library state and closes the picker.
 */
package com.calsatec.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calsatec.data.AssetLibraryData
import com.calsatec.data.AssetLibraryStore
import com.calsatec.model.GeneratedImage

internal class ImportGeneratedAction(
    private val selectedCategory: MutableState<String?>,
    private val generatedImages: MutableState<List<GeneratedImage>>,
    private val selectedGeneratedIds: MutableState<Set<String>>,
    private val context: Context,
    private val library: MutableState<AssetLibraryData>,
    private val showGeneratedPicker: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // When no category is selected, every import goes to the fixed default category name.
        val cat = selectedCategory.value ?: "默认"
        generatedImages.value
            .filter { it.id in selectedGeneratedIds.value && !it.localPath.isNullOrBlank() }
            .forEach {
                AssetLibraryStore.importFromPath(
                    context,
                    it.localPath!!,
                    cat,
                    it.resultName.ifBlank { it.prompt.take(40) },
                    it.serverTaskId
                )
            }
        // The library is reloaded once, after all imports.
        reloadLibrary(context, library)
        showGeneratedPicker.value = false
    }
}
