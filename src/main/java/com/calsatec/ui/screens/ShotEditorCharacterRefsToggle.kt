/*
 * Handles a toggle of one character id. It computes the new character selection, rebuilds the
 * reference asset ids from that selection, the unchanged project asset ids and both frame
 * references, and then writes the draft once.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject

internal class ShotEditorCharacterRefsToggle(
    private val project: VideoProject,
    private val draft: MutableState<StoryboardShot>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        val characterIds = toggleId(draft.value.characterIds, id)
        // Rebuild the reference list from the new selection plus the first/last frame references.
        val synced =
            referenceIdsForSelection(project, characterIds, draft.value.projectAssetIds) +
                draft.value.firstFrameReferenceAssetId +
                draft.value.lastFrameReferenceAssetId
        // Blank ids, such as an unset frame reference, are dropped, and duplicates keep their
        // first position, so [a, b, "", a] becomes [a, b].
        draft.value = draft.value.copy(
            characterIds = characterIds,
            referenceAssetIds = synced.filter(String::isNotBlank).distinct(),
        )
    }
}
