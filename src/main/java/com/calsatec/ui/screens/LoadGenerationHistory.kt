/*
 * Reads saved images on the IO dispatcher, publishes them to state, then clears the unread flag in
 * both state and preferences.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.model.GeneratedImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadGenerationHistory(
    prefsManager: PreferencesManager,
    generatedImages: MutableState<List<GeneratedImage>>,
    hasUnreadHistory: MutableState<Boolean>
) {
    val saved = withContext(Dispatchers.IO) {
        // At most 120 entries are kept: 300 saved images yield the first 120.
        prefsManager.generatedImages.take(120)
    }
    generatedImages.value = saved
    hasUnreadHistory.value = false
    prefsManager.setImageHistoryUnread(false)
}
