/*
 * Wraps a storyboard-image callback as a no-argument action that passes on whichever shot the
 * draft holds when it is invoked.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.StoryboardShot

internal class ChooseStoryboardImageAction(
    private val onChooseStoryboardImage: (StoryboardShot) -> Unit,
    private val draft: MutableState<StoryboardShot>
) : () -> Unit {
    override fun invoke() {
        onChooseStoryboardImage(draft.value)
    }
}
