/*
 * Renders the shot editor's character-reference section. Each project character becomes an
 * id-to-name option, the draft's characterIds mark the selected ones, and each toggle goes to a
 * ShotEditorCharacterRefsToggle bound to the same project and draft.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject

@Composable
internal fun LazyItemScope.ShotEditorCharacterRefs(
    draft: MutableState<StoryboardShot>,
    project: VideoProject,
) {
    EditorSectionTitle("人物引用", "参与生成")
    StableIdSelector(
        options = project.characters.map { character -> character.id to character.name },
        selectedIds = draft.value.characterIds,
        emptyLabel = "素材工作区尚未建立角色",
        onToggle = ShotEditorCharacterRefsToggle(project, draft),
    )
}
