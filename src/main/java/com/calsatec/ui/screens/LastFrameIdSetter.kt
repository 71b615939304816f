package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.StoryboardShot

internal class LastFrameIdSetter(
    private val draft: MutableState<StoryboardShot>
) : (String) -> Unit {
    override fun invoke(id: String) {
        // distinct() keeps the first occurrence, so an id already in the list stays where it is.
        // For example, ["a","b"] with "a" gives ["a","b"].
        val current = draft.value
        // The last-frame asset is appended to the end of the reference list.
        draft.value = current.copy(
            referenceAssetIds = (draft.value.referenceAssetIds + id)
                .filter { it.isNotBlank() }
                .distinct(),
            lastFrameReferenceAssetId = id
        )
    }
}
