/*
 * Prepares the generated-image picker by reloading stored images and clearing any earlier
 * selection. Only after that does it set the visibility flag, so the picker renders with fresh
 * data.
 */
package com.calsatec.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calsatec.data.PreferencesManager
import com.calsatec.model.GeneratedImage

private class ShowGeneratedPickerAction(private val context: Context, private val generatedImagesState: MutableState<List<GeneratedImage>>, private val selectedGeneratedIdsState: MutableState<Set<String>>, private val showGeneratedPickerState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        // Newest first by timestamp, capped at 120 entries; if fewer are stored, all of them are
        // kept.
        generatedImagesState.value = PreferencesManager(context).getGeneratedImages().sortedByDescending { it.timestamp }.take(120)
        selectedGeneratedIdsState.value = emptySet()
        showGeneratedPickerState.value = true
    }
}
