/*
 * Renders the shot editor's project-asset reference section. Each asset becomes an option labelled
 * with its category label and name, the draft's projectAssetIds mark the selected ones, and
 * toggles go to a ShotEditorProjectAssetRefsToggle.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calsatec.model.ProjectAssetCategory
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject

@Composable
internal fun LazyItemScope.ShotEditorProjectAssetRefs(
    draft: MutableState<StoryboardShot>,
    project: VideoProject,
) {
    EditorSectionTitle("项目素材引用", "参与生成")
    StableIdSelector(
        options = project.projectAssets.map { asset ->
            asset.id to "${ProjectAssetCategory.label(asset.category)} · ${asset.name}"
        },
        selectedIds = draft.value.projectAssetIds,
        emptyLabel = "素材工作区尚未建立项目素材",
        onToggle = ShotEditorProjectAssetRefsToggle(project, draft),
    )
}
