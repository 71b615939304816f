/*
 * Renders a character edit form with a single-line name field, a generation prompt field, and a
 * voice_id field with a trailing dropdown button. The name and voiceId states are overwritten on
 * every keystroke, so the caller owns them and reads them later, such as when saving. The dropdown
 * button never lists voices itself: it either shows a toast or sets showVoicePicker to true for
 * whatever observes that state. A small hint line under the fields describes the selected preset
 * or how many presets are available.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.model.AudioVoicePreset
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textTertiary

/**
 * selectedVoice is passed in separately from voiceId, so the hint reflects the preset the caller
 * resolved, not the raw text typed into the field.
 */
internal class DramaCharacterEditorContent(
    private val name: MutableState<String>,
    private val generationPrompts: List<MaterialGenerationPrompt>,
    private val voiceId: MutableState<String>,
    private val selectedVoice: AudioVoicePreset?,
    private val voices: List<AudioVoicePreset>,
    private val context: Context,
    private val showVoicePicker: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Caps the form's height at 520dp so the editor cannot grow without bound.
        Column(modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("角色名") },
                singleLine = true
            )
            MaterialGenerationPromptField(generationPrompts)
            OutlinedTextField(
                value = voiceId.value,
                onValueChange = { voiceId.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("voice_id") },
                placeholder = { Text("voice_id") },
                singleLine = true,
                trailingIcon = {
                    IconButton(onClick = {
                        if (voices.isEmpty()) {
                            Toast.makeText(context, "当前音频模型没有已保存的预设音色，请先在视频与音频云端服务页面获取音色", Toast.LENGTH_LONG).show()
                        } else {
                            showVoicePicker.value = true
                        }
                    }) {
                        Icon(Icons.Default.ArrowDropDown, contentDescription = "选择预设音色")
                    }
                }
            )
            // Chooses one of three hints: the selected preset's details, the preset count, or a
            // note that voice_id can still be typed by hand. For example, a preset with a blank
            // name, voiceId "v1", gender "female" and a blank style gives "v1 · female".
            val voiceHint = selectedVoice.let { voice ->
                if (voice != null) {
                    listOf(voice.name.ifBlank { voice.voiceId }, voice.gender, voice.styleDescription)
                        .filterNot { it.isBlank() }
                        .joinToString(" · ")
                } else if (voices.isNotEmpty()) {
                    "当前模型已获取 ${voices.size} 个预设音色，点击右侧按钮可搜索、试听并选择"
                } else {
                    "当前模型暂无预设音色；仍可手动填写 voice_id"
                }
            }
            // Purple marks a matched preset; tertiary text is used for the two fallback hints.
            Text(voiceHint, color = if (selectedVoice != null) purple700 else textTertiary, fontSize = 9.sp, lineHeight = 13.sp)
        }
    }
}
