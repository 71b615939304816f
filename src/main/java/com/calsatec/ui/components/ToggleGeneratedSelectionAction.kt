/*
 * Flips one generated image's membership in the selected-id set, using the selected flag captured
 * at construction rather than rereading the set.
 */
package com.calsatec.ui.components

import androidx.compose.runtime.MutableState
import com.calsatec.model.GeneratedImage

internal class ToggleGeneratedSelectionAction(
    private val selected: Boolean,
    private val img: GeneratedImage,
    private val selectedGeneratedIds: MutableState<Set<String>>
) : Function0<Unit> {
    override fun invoke() {
        // A new set is assigned rather than mutated, so the state registers the change.
        selectedGeneratedIds.value = if (selected)
            selectedGeneratedIds.value - img.id
        else
            selectedGeneratedIds.value + img.id
    }
}
