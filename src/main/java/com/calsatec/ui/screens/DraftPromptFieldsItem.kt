/*
 * Renders the prompt-field editor for a shot draft as a lazy list item. It shows the draft's
 * current value and gives the editor an updater and a saver, both tied to the same draft state.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calsatec.model.StoryboardShot

internal class DraftPromptFieldsItem(
    private val draft: MutableState<StoryboardShot>,
    private val onSaveDefaultPromptFields: (List<String>) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        val currentDraft = draft.value
        val updateDraft = remember(draft) { DraftPromptUpdater(draft) }
        // Keyed on both the callback and the draft, so a new saver is built only when one of them
        // changes.
        val saveDefaultPromptFields = remember(onSaveDefaultPromptFields, draft) {
            DraftPromptSaver(onSaveDefaultPromptFields, draft)
        }
        VideoPromptFieldManager(
            shot = currentDraft,
            onUpdateShot = updateDraft,
            onSaveDefaultPromptFields = saveDefaultPromptFields
        )
    }
}
