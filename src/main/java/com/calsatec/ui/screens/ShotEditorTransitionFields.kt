/*
 * Renders the continuity section as three two-line text fields for entry state, exit state and
 * continuity notes, separated by 7 dp spacers. Each field writes straight into the shared draft
 * state.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calsatec.model.StoryboardShot

@Composable
internal fun LazyItemScope.ShotEditorTransitionFields(
    draft: MutableState<StoryboardShot>,
) {
    EditorSectionTitle("连续性", "自动合并")
    ShotTextField(
        "入镜状态",
        draft.value.entryState,
        remember(draft) { { value: String -> draft.value = draft.value.copy(entryState = value) } },
        minLines = 2,
    )
    Spacer(Modifier.height(7.dp))
    ShotTextField(
        "出镜状态",
        draft.value.exitState,
        remember(draft) { { value: String -> draft.value = draft.value.copy(exitState = value) } },
        minLines = 2,
    )
    Spacer(Modifier.height(7.dp))
    ShotTextField(
        "连续性备注",
        draft.value.continuityNotes,
        remember(draft) { { value: String -> draft.value = draft.value.copy(continuityNotes = value) } },
        minLines = 2,
    )
}
