/*
 * Removes the storyboard image through the caller's callback, then clears the draft's image path
 * so the editor shows the removal at once.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.StoryboardShot

internal class RemoveStoryboardImageAction(
    private val onRemoveStoryboardImage: () -> Unit,
    private val draft: MutableState<StoryboardShot>
) : () -> Unit {
    override fun invoke() {
        onRemoveStoryboardImage()
        val current = draft.value
        draft.value = current.copy(storyboardImagePath = "")
    }
}
