/*
 * Suspending loader that returns at most the first 120 stored generated images; the scope argument
 * is unused.
 */
package com.calsatec.ui.screens

import com.calsatec.data.PreferencesManager
import com.calsatec.model.GeneratedImage
import kotlinx.coroutines.CoroutineScope

private class RefreshedImagesLoader(
    private val prefsManager: PreferencesManager,
) : suspend (CoroutineScope) -> List<GeneratedImage> {
    override suspend fun invoke(scope: CoroutineScope): List<GeneratedImage> =
        prefsManager.generatedImages.take(120)
}
