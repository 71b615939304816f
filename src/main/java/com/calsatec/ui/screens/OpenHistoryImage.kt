/*
 * Handles a tap on a history image by recording its id as the focus, closing the history panel,
 * then passing all shared state to openImageViewer marked as coming from history. The MutableState
 * objects are the caller's own, so these writes are seen by the rest of the screen.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.model.GeneratedImage
import kotlinx.coroutines.CoroutineScope

internal class OpenHistoryImage(
    private val historyFocusImageId: MutableState<String>,
    private val showHistory: MutableState<Boolean>,
    private val onRequestFullscreenViewer: (FullscreenImageViewerRequest) -> Unit,
    private val generatedImages: MutableState<List<GeneratedImage>>,
    private val prefsManager: PreferencesManager,
    private val scope: CoroutineScope,
    private val context: Context,
    private val fullscreenImage: MutableState<GeneratedImage?>
) : (GeneratedImage) -> Unit {
    override fun invoke(it: GeneratedImage) {
        // Written before the viewer call, which receives this same state object.
        historyFocusImageId.value = it.id
        showHistory.value = false
        openImageViewer(
            onRequestFullscreenViewer = onRequestFullscreenViewer,
            generatedImages = generatedImages,
            prefsManager = prefsManager,
            scope = scope,
            context = context,
            showHistory = showHistory,
            historyFocusImageId = historyFocusImageId,
            fullscreenImage = fullscreenImage,
            image = it,
            fromHistory = true
        )
    }
}
