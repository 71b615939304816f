/*
 * Renders an editing card for one storyboard shot, where every field reads from and writes to a
 * draft state that the caller owns. Each keystroke replaces the draft with a copy of the shot in
 * which one property has changed. The caller therefore sees edits as they happen, and the draft is
 * never normalized while typing. Saving hands onSave a separate, normalized copy: the duration is
 * clamped and blank core fields get defaults. AnalysisEditField turns each property into a
 * labelled OutlinedTextField, using a number keyboard only for the duration.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.model.StoryboardShot
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary

/**
 * The original shot supplies only its order, which is used for the heading and the fallback title;
 * all displayed and edited values come from draft.
 */
@Composable
internal fun ColumnScope.AnalysisShotEditorCard(
    shot: StoryboardShot,
    draft: MutableState<StoryboardShot>,
    onDismiss: () -> Unit,
    onSave: (StoryboardShot) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
    ) {
        Text(
            text = "编辑分镜 ${shot.order}",
            color = textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "修改后先保存回分析草稿，再决定是否应用到分镜列表", color = textSecondary, fontSize = 10.sp,
        )
        Spacer(Modifier.height(8.dp))
        // weight(1f) gives the scrolling field list the height left after the heading and the
        // button row, so the Save and Cancel buttons stay in view however many fields there are.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AnalysisEditField("分镜标题", draft.value.title, false) { title ->
                draft.value = draft.value.copy(title = title)
            }
            // The typed text is parsed and clamped at once, and the field then redisplays the
            // stored number. For example, "45" becomes 30, while "" or "abc" becomes 1, so
            // clearing the field immediately shows 1.
            AnalysisEditField("时长（秒）", draft.value.durationSeconds.toString(), true) { seconds ->
                draft.value =
                    draft.value.copy(durationSeconds = seconds.toIntOrNull()?.coerceIn(1, 30) ?: 1)
            }
            AnalysisEditField("景别", draft.value.shotSize, false) { value ->
                draft.value = draft.value.copy(shotSize = value)
            }
            AnalysisEditField("运镜", draft.value.camera, false) { value ->
                draft.value = draft.value.copy(camera = value)
            }
            AnalysisEditField("构图", draft.value.composition, false) { value ->
                draft.value = draft.value.copy(composition = value)
            }
            AnalysisEditField("画面内容", draft.value.visualPrompt, false) { value ->
                draft.value = draft.value.copy(visualPrompt = value)
            }
            AnalysisEditField("人物动作", draft.value.action, false) { value ->
                draft.value = draft.value.copy(action = value)
            }
            AnalysisEditField("人物表情", draft.value.emotion, false) { value ->
                draft.value = draft.value.copy(emotion = value)
            }
            AnalysisEditField("字幕", draft.value.subtitle, false) { value ->
                draft.value = draft.value.copy(subtitle = value)
            }
            AnalysisEditField("对白 / 配音", draft.value.dialogue, false) { value ->
                draft.value = draft.value.copy(dialogue = value)
            }
            AnalysisEditField("旁白", draft.value.narration, false) { value ->
                draft.value = draft.value.copy(narration = value)
            }
            // The cue list is shown one item per line, and each edit is split back into lines that
            // are trimmed, with blank lines dropped. For example, " rain \n\nthunder" is stored as
            // ["rain", "thunder"].
            AnalysisEditField(
                "音效（每行一项）",
                draft.value.audioCues.joinToString("\n"),
                false,
            ) { value ->
                draft.value = draft.value.copy(
                    audioCues = value.lines().map(String::trim).filter(String::isNotBlank),
                )
            }
            AnalysisEditField("BGM", draft.value.bgmCue, false) { value ->
                draft.value = draft.value.copy(bgmCue = value)
            }
            AnalysisEditField("转场", draft.value.transition, false) { value ->
                draft.value = draft.value.copy(transition = value)
            }
            AnalysisEditField("剪辑节奏", draft.value.editingPace, false) { value ->
                draft.value = draft.value.copy(editingPace = value)
            }
            AnalysisEditField("首帧图片生成提示词", draft.value.firstFramePrompt, false) { value ->
                draft.value = draft.value.copy(firstFramePrompt = value)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel only invokes onDismiss and leaves the draft as it is; whether the edits are
            // discarded depends on the caller.
            TextButton(onClick = onDismiss) { Text("取消", color = textSecondary) }
            // The normalized copy goes to onSave and the draft itself is not updated. Every
            // fallback reads from the unnormalized draft. For example, with title "雨夜" and both
            // prompts blank, visualPrompt becomes "雨夜" but firstFramePrompt stays blank, because
            // it copies the draft's blank visualPrompt. With a blank title, visualPrompt also
            // stays blank.
            TextButton(
                onClick = {
                    onSave(
                        draft.value.copy(
                            durationSeconds = draft.value.durationSeconds.coerceIn(1, 30),
                            title = draft.value.title.ifBlank { "分镜${shot.order}" },
                            shotSize = draft.value.shotSize.ifBlank { "中景" },
                            camera = draft.value.camera.ifBlank { "缓慢推进" },
                            composition = draft.value.composition.ifBlank { "主体居画面中心" },
                            visualPrompt = draft.value.visualPrompt.ifBlank { draft.value.title },
                            firstFramePrompt = draft.value.firstFramePrompt.ifBlank { draft.value.visualPrompt },
                        ),
                    )
                },
            ) { Text("保存", color = textPrimary, fontWeight = FontWeight.Bold) }
        }
    }
}

/** One labelled field of the shot editor; a numeric field is one line with the number keyboard. */
@Composable
private fun AnalysisEditField(label: String, value: String, numeric: Boolean, onValueChange: (String) -> Unit) {
    // Non-numeric fields are multi-line, which lets the audio-cue field take the line breaks it
    // splits on. Every change is passed straight to the caller's callback, and the displayed value
    // comes back only through the value parameter.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = numeric,
        keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth(),
        colors = videoFieldColors()
    )
}
