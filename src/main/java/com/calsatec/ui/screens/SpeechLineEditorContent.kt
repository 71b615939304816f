/*
 * A full-screen Compose editor for one ShotSpeechLine. Every control reads its value from draft
 * and writes back a copy with one field changed, so the caller-owned MutableState holds all edits
 * and each write recomposes the form. Edits land in draft at once, but nothing reaches onSave
 * until the top bar's button is pressed. The back button only calls onDismiss and does not roll
 * back edits already made. Numeric text fields are parsed and clamped on every keystroke rather
 * than on save.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.model.ShotSpeechLine
import com.calsatec.model.SpeechLineType
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary

/**
 * The class is invoked like a function from composition and keeps no state of its own. draft is
 * shared with the caller, which decides whether edits made here are kept after onDismiss.
 */
internal class SpeechLineEditorContent(
    val onDismiss: () -> Unit,
    val onSave: (ShotSpeechLine) -> Unit,
    val draft: MutableState<ShotSpeechLine>
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize().padding(12.dp).clip(RoundedCornerShape(10.dp)).background(darkBackground2).border(1.dp, cardBorder, RoundedCornerShape(10.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().height(54.dp).padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the callback is run here. draft is not reset, so a caller that reuses the
                // same state object still sees the abandoned edits.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.ArrowBack, "返回", tint = textPrimary)
                }
                Text("编辑逐句对白", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Passes the current snapshot without checking it. For example, a subtitle start
                // after its end, or a blank text, is handed to onSave unchanged.
                Button(onClick = { onSave(draft.value) }, colors = ButtonDefaults.buttonColors(containerColor = purple700)) {
                    Text("保存")
                }
            }
            // weight(1f) gives this column all height left below the 54dp bar. verticalScroll lets
            // the long form scroll inside that space instead of being cut off.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                    // type is stored as a raw string. A pill shows as selected only when type
                    // equals its value exactly, so any other stored value leaves both pills
                    // unselected until one is tapped.
                    listOf("dialogue", "narration").forEach { typeValue ->
                        AudioPill(SpeechLineType.label(typeValue), draft.value.type == typeValue, Modifier.weight(1f)) {
                            draft.value = draft.value.copy(type = typeValue)
                        }
                    }
                }
                AudioTextField("说话角色", draft.value.speaker, {
                    draft.value = draft.value.copy(speaker = it)
                }, singleLine = true)
                AudioTextField("对白内容", draft.value.text, {
                    draft.value = draft.value.copy(text = it)
                }, minLines = 4)
                AudioTextField("字幕显示文字", draft.value.subtitleText, {
                    draft.value = draft.value.copy(subtitleText = it)
                }, minLines = 2)
                AudioTextField("voice_id", draft.value.voiceProfileId, {
                    draft.value = draft.value.copy(voiceProfileId = it)
                }, singleLine = true)
                AudioTextField("情绪", draft.value.emotion, {
                    draft.value = draft.value.copy(emotion = it)
                }, singleLine = true)
                // String.format here uses the default locale. A speed of 1.0 shows as "1.00x", but
                // some locales print a comma as the decimal separator.
                Text("语速 ${String.format("%.2f", draft.value.speed)}x", color = textSecondary, fontSize = 10.sp)
                // Dragging can only produce speeds from 0.5 to 2.0. Each drag step copies the
                // whole line into draft.
                Slider(
                    value = draft.value.speed,
                    onValueChange = { draft.value = draft.value.copy(speed = it) },
                    valueRange = 0.5f..2.0f,
                    colors = SliderDefaults.colors(thumbColor = purple700, activeTrackColor = purple700)
                )
                // pitch is shown without a unit and is centred on 0, so 0.00 is the slider's
                // midpoint.
                Text("音高 ${String.format("%.2f", draft.value.pitch)}", color = textSecondary, fontSize = 10.sp)
                Slider(
                    value = draft.value.pitch,
                    onValueChange = { draft.value = draft.value.copy(pitch = it) },
                    valueRange = -1.0f..1.0f,
                    colors = SliderDefaults.colors(thumbColor = accentGreen, activeTrackColor = accentGreen)
                )
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                    AudioTextField("句前停顿 ms", draft.value.pauseBeforeMs.toString(), {
                        // The input is reparsed on every keystroke. "350" gives 350, "-20" is
                        // clamped to 0, and an empty, non-numeric or too-large-for-Int string also
                        // gives 0. Because the field then shows draft's value again, clearing it
                        // displays "0" straight away.
                        draft.value = draft.value.copy(pauseBeforeMs = it.toIntOrNull()?.coerceAtLeast(0) ?: 0)
                    }, singleLine = true, modifier = Modifier.weight(1f))
                    AudioTextField("句后停顿 ms", draft.value.pauseAfterMs.toString(), {
                        draft.value = draft.value.copy(pauseAfterMs = it.toIntOrNull()?.coerceAtLeast(0) ?: 0)
                    }, singleLine = true, modifier = Modifier.weight(1f))
                }
                AudioTextField("重音要求", draft.value.emphasis, {
                    draft.value = draft.value.copy(emphasis = it)
                }, minLines = 2)
                AudioTextField("发音要求", draft.value.pronunciation, {
                    draft.value = draft.value.copy(pronunciation = it)
                }, minLines = 2)
                // Negative subtitle timestamps are shown as an empty field
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                    // -1 is the "not set" marker for both timestamps, and takeIf turns it into an
                    // empty field.
                    AudioTextField(
                        "字幕开始 ms",
                        draft.value.subtitleStartMs.takeIf { it >= 0L }?.toString().orEmpty(),
                        {
                            // Empty or unparsable input stores -1, which leaves the field blank.
                            // "-5" parses and is clamped to 0 rather than -1, so the field shows
                            // "0". "1200" stores 1200. No check ties the start to the end value.
                            draft.value = draft.value.copy(subtitleStartMs = it.toLongOrNull()?.coerceAtLeast(0L) ?: -1L)
                        },
                        singleLine = true,
                        modifier = Modifier.weight(1f)
                    )
                    AudioTextField(
                        "字幕结束 ms",
                        draft.value.subtitleEndMs.takeIf { it >= 0L }?.toString().orEmpty(),
                        {
                            draft.value = draft.value.copy(subtitleEndMs = it.toLongOrNull()?.coerceAtLeast(0L) ?: -1L)
                        },
                        singleLine = true,
                        modifier = Modifier.weight(1f)
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("启用该句", color = textSecondary, fontSize = 10.sp, modifier = Modifier.weight(1f))
                    // enabled is a plain flag that is copied into draft and passed on through
                    // onSave. Nothing in this editor reads it.
                    Switch(
                        checked = draft.value.enabled,
                        onCheckedChange = { draft.value = draft.value.copy(enabled = it) },
                        colors = SwitchDefaults.colors(checkedTrackColor = purple700)
                    )
                }
            }
        }
    }
}
