/*
 * Adds a storyboard preview to a lazy list: one header item built from the analysis preview and
 * the shots, then one clickable card per shot. Each card shows the shot's fields as labelled
 * AnalysisPreviewLine rows. Tapping a card writes that shot's position in shots.value into
 * editingShotIndex, where other code can read it to pick the shot to edit.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.model.StoryboardShot
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary

internal fun LazyListScope.ScriptAnalysisPreviewLazyColumn(
    preview: DramaScriptAnalysisPreview,
    shots: MutableState<List<StoryboardShot>>,
    editingShotIndex: MutableState<Int>,
) {
    item { ScriptAnalysisPreviewHeader(preview = preview, shots = shots) }
    // Items are keyed by shot.id, so ids must be unique within the list, because lazy lists reject
    // duplicate keys.
    items(
        items = shots.value,
        key = { shot -> shot.id },
    ) { shot ->
        // Position of this shot in the current list, -1 if absent
        val sourceIndex = shots.value.indexOfFirst { it.id == shot.id }
        // The click handler captures the sourceIndex computed when this item last composed, so it
        // holds the shot's position in the list as of that composition.
        Column(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(9.dp))
                .background(cardBackground)
                .border(1.dp, cardBorder, RoundedCornerShape(9.dp))
                .clickable { editingShotIndex.value = sourceIndex }
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The heading shows the shot's own order field, which can differ from its position in
            // the list.
            Text("分镜${shot.order} · ${shot.title}", color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            AnalysisPreviewLine("时长", "${shot.durationSeconds} 秒")
            AnalysisPreviewLine("景别", shot.shotSize)
            AnalysisPreviewLine("运镜", shot.camera)
            AnalysisPreviewLine("构图", shot.composition)
            AnalysisPreviewLine("画面内容", shot.visualPrompt)
            // Blank parts are dropped before joining, so an action of "turns" with an empty
            // emotion shows "turns", and both filled shows "turns；smiles".
            AnalysisPreviewLine("人物动作表情", listOf(shot.action, shot.emotion).filterNot { it.isBlank() }.joinToString("；"))
            AnalysisPreviewLine("字幕", shot.subtitle)
            // Dialogue is shown when present; a blank dialogue falls back to the narration.
            AnalysisPreviewLine("配音", shot.dialogue.ifBlank { shot.narration })
            AnalysisPreviewLine("音效", shot.audioCues.joinToString("；"))
            AnalysisPreviewLine("BGM", shot.bgmCue)
            AnalysisPreviewLine("转场", shot.transition)
            AnalysisPreviewLine("剪辑节奏", shot.editingPace)
            AnalysisPreviewLine("首帧图片生成提示词", shot.firstFramePrompt)
            Text("点击编辑本分镜", color = purple700, fontSize = 9.sp, fontWeight = FontWeight.Bold)
        }
    }
}
