/*
 * Reloads saved image history and the unread flag. Each value is written into its mutable state
 * only when it differs from what the matching read-only state last held.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calsatec.data.PreferencesManager
import com.calsatec.model.GeneratedImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshHistory(
    prefsManager: PreferencesManager,
    latestGeneratedImagesDelegate: State<List<GeneratedImage>>,
    generatedImagesDelegate: MutableState<List<GeneratedImage>>,
    latestUnreadHistoryDelegate: State<Boolean>,
    hasUnreadHistoryDelegate: MutableState<Boolean>
) {
    // Only the preferences read moves to the IO dispatcher, and the list is capped at its first
    // 120 entries.
    val latest = withContext(Dispatchers.IO) { refreshedImages(prefsManager) }
    if (latest != latestGeneratedImagesDelegate.value) {
        generatedImagesDelegate.value = latest
    }
    // Unlike the image list, the unread flag is read on the caller's dispatcher.
    val hasUnread = prefsManager.hasImageHistoryUnread()
    if (hasUnread != latestUnreadHistoryDelegate.value) {
        hasUnreadHistoryDelegate.value = hasUnread
    }
}

/** The stored history, at most 120 entries, as the screen first loads it. */
private fun refreshedImages(prefsManager: PreferencesManager): List<GeneratedImage> =
    prefsManager.generatedImages.take(120)
