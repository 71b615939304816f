/*
 * Renders the first-frame and last-frame pickers from the project's reference assets. Each picker
 * shows the draft's current selection. A pick writes through FirstFrameIdSetter or
 * LastFrameIdSetter, which also put the id at the front or the end of the draft's reference list
 * and drop blank and duplicate ids.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.ui.theme.textTertiary

internal class ReferenceImagesItem(
    private val project: VideoProject,
    private val draft: MutableState<StoryboardShot>
) {
    @Composable
    fun LazyItemScope.Content() {
        EditorSectionTitle("首帧 / 尾帧参考图", "参与生成")
        // The send order this hint states, first frame, then ordinary references, then last frame,
        // is the list order the two setters produce.
        Text(
            "可选：首帧控制开场，尾帧控制结束；生成时会按首帧→普通参考图→尾帧顺序发送。",
            color = textTertiary,
            fontSize = 10.sp
        )
        Spacer(modifier = Modifier.height(6.dp))
        FrameAssetSelector(
            label = "首帧参考图",
            assets = project.referenceAssets,
            selectedId = draft.value.firstFrameReferenceAssetId,
            onAssetSelected = remember(draft) { FirstFrameIdSetter(draft) }
        )
        Spacer(modifier = Modifier.height(7.dp))
        FrameAssetSelector(
            label = "尾帧参考图",
            assets = project.referenceAssets,
            selectedId = draft.value.lastFrameReferenceAssetId,
            onAssetSelected = remember(draft) { LastFrameIdSetter(draft) }
        )
    }
}
