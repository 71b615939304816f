/*
 * Renders one lazy-list item of a shot editor: a section title, four text fields bound to a shared
 * StoryboardShot draft, and a button that asks for a prompt preview. Each field writes back a copy
 * of the draft with one property changed, instead of mutating the shot in place. The button only
 * raises the shared showPromptPreview flag, and whatever else holds that state decides what is
 * shown.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsatec.model.StoryboardShot

// "Generation core" section of the shot editor: the fields that feed generation, plus a prompt preview button.
internal class GenerationCoreItem(
    private val draft: MutableState<StoryboardShot>,
    private val showPromptPreview: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EditorSectionTitle("生成核心", "参与生成")
        // Each callback copies from draft.value at the moment of the edit, not from a captured
        // shot, so text entered in the other fields is kept.
        ShotTextField("镜头标题（项目记录）", draft.value.title, { draft.value = draft.value.copy(title = it) }, singleLine = true)
        Spacer(Modifier.height(7.dp))
        ShotTextField("画面提示词", draft.value.visualPrompt, { draft.value = draft.value.copy(visualPrompt = it) }, minLines = 4)
        Spacer(Modifier.height(7.dp))
        ShotTextField("动作与表演", draft.value.action, { draft.value = draft.value.copy(action = it) }, minLines = 2)
        Spacer(Modifier.height(7.dp))
        ShotTextField("负向提示词", draft.value.negativePrompt, { draft.value = draft.value.copy(negativePrompt = it) }, minLines = 1)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // This only ever sets the flag to true, so resetting it is left to the code that
            // shares this state.
            TextButton(onClick = { showPromptPreview.value = true }) { Text("预览生成提示词", maxLines = 1) }
        }
    }
}
