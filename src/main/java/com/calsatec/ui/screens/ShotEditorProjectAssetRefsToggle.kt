/*
 * Mirrors the character toggle for project assets. It flips one asset id, reuses the draft's
 * current character selection, and recomputes referenceAssetIds, so both selections always feed
 * the same rebuilt list.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject

internal class ShotEditorProjectAssetRefsToggle(
    private val project: VideoProject,
    private val draft: MutableState<StoryboardShot>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        val projectAssetIds = toggleId(draft.value.projectAssetIds, id)
        // Rebuild the reference list from the new selection plus the first/last frame references.
        val synced =
            referenceIdsForSelection(project, draft.value.characterIds, projectAssetIds) +
                draft.value.firstFrameReferenceAssetId +
                draft.value.lastFrameReferenceAssetId
        // One copy updates both fields together, so observers never see projectAssetIds changed
        // while referenceAssetIds still holds the old values.
        draft.value = draft.value.copy(
            projectAssetIds = projectAssetIds,
            referenceAssetIds = synced.filter(String::isNotBlank).distinct(),
        )
    }
}
