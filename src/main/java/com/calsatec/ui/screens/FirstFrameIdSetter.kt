package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.StoryboardShot

internal class FirstFrameIdSetter(
    private val draft: MutableState<StoryboardShot>
) : (String) -> Unit {
    override fun invoke(id: String) {
        // distinct() keeps the first occurrence, so an id already in the list moves to the front.
        // For example, ["a","b"] with "b" gives ["b","a"].
        val current = draft.value
        // The first-frame asset is placed at the front of the reference list.
        draft.value = current.copy(
            referenceAssetIds = (listOf(id) + draft.value.referenceAssetIds)
                .filter { it.isNotBlank() }
                .distinct(),
            firstFrameReferenceAssetId = id
        )
    }
}
