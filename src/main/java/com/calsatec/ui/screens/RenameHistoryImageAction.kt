/*
 * Renames one history image: the trimmed name is written into the stored image list and that list
 * is published to UI state, then server-backed images also get the rename sent remotely in the
 * background. The local change is not undone if the remote call fails.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi
import com.calsatec.model.GeneratedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RenameHistoryImageAction(
    private val prefsManager: PreferencesManager,
    private val image: GeneratedImage,
    private val scope: CoroutineScope,
    private val name: MutableState<String>,
    private val generatedImages: MutableState<List<GeneratedImage>>,
    private val errorMessage: MutableState<String>,
    private val renameHistoryImage: MutableState<GeneratedImage?>,
) : () -> Unit {
    override fun invoke() {
        // Trimming once gives the local copy and the server the same name; input of only spaces
        // becomes an empty name.
        val trimmed = name.value.trim()
        generatedImages.value =
            prefsManager.updateGeneratedImages { items ->
                items.map { current ->
                    if (current.id == image.id) current.copy(resultName = trimmed) else current
                }
            }
        // Only images that came from a server task can be renamed remotely.
        if (image.serverTaskId.isNotBlank()) {
            // The request runs asynchronously, so the method returns before it completes.
            scope.launch {
                UnifiedAppApi.renameTask(
                    prefsManager,
                    image.serverTaskId,
                    trimmed,
                ).onFailure { error ->
                    errorMessage.value = error.message ?: "\u540d\u79f0\u4fdd\u5b58\u5931\u8d25"
                }
            }
        }
        // Cleared right away, without waiting for the launched request.
        renameHistoryImage.value = null
    }
}
