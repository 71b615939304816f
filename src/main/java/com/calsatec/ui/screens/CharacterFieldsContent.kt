/*
 * Renders the edit form for one character as a Compose column whose text fields read from and
 * write straight back to caller-owned MutableState holders, so every keystroke is visible to the
 * owner at once and nothing is buffered here. The caller creates the instance with those states
 * and calls it like a function from inside a composition. Two notes in muted colours frame the
 * fields and tell the user which values go to the visual and audio models. The voice field's
 * trailing icon is handed the current audio config, the context and the picker-visibility flag.
 */
package com.calsatec.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.model.AudioApiConfig
import com.calsatec.ui.theme.TextSecondary
import com.calsatec.ui.theme.TextTertiary

/** Edit fields for a drama character: name, appearance, personality and voice ID. */
internal class CharacterFieldsContent constructor(
    private val characterName: MutableState<String>,
    private val characterAppearance: MutableState<String>,
    private val characterPersonality: MutableState<String>,
    private val characterVoiceProfileId: MutableState<String>,
    private val currentAudioApi: AudioApiConfig,
    private val context: Context,
    private val showCharacterVoicePicker: MutableState<Boolean>
) {
    /**
     * Must be called from a composable scope, because each OutlinedTextField and Text here is a
     * composable call.
     */
    @Composable
    public operator fun invoke() {
        // Spacing of 10dp separates the notes and fields; the caller sets the outer width and
        // padding.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier) {
            // The header note says that name, appearance, personality and reference images go to
            // the visual model, and the voice ID goes to the audio model.
            Text(text = "视觉模型：角色被分镜引用时发送名称、外貌、性格和参考图。\n音频模型：生成角色对白时发送音色 ID。",
                color = TextSecondary,
                fontSize = 10.sp,
                lineHeight = 15.sp)
            // The name is kept to one line; appearance and personality below allow several lines.
            OutlinedTextField(value = characterName.value,
                onValueChange = { characterName.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("名称") },
                placeholder = { Text("角色名称") },
                colors = videoFieldColors())
            // The minimum height of 92dp keeps the box large while it is empty; maxLines = 4 caps
            // how tall it grows as text is added.
            OutlinedTextField(value = characterAppearance.value,
                onValueChange = { characterAppearance.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 92.dp),
                maxLines = 4,
                label = { Text("外貌") },
                placeholder = { Text("外貌描述") },
                colors = videoFieldColors())
            // Same as appearance but shorter, with a minimum of 82dp and at most 3 lines.
            OutlinedTextField(value = characterPersonality.value,
                onValueChange = { characterPersonality.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 82.dp),
                maxLines = 3,
                label = { Text("性格") },
                placeholder = { Text("性格描述") },
                colors = videoFieldColors())
            // The placeholder tells the user that an empty voice ID means the default voice is
            // used, so a blank value is valid input.
            OutlinedTextField(value = characterVoiceProfileId.value,
                onValueChange = { characterVoiceProfileId.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("音色 ID") },
                placeholder = { Text("留空使用默认音色") },
                trailingIcon = { CharacterVoicePickerIcon(currentAudioApi, context, showCharacterVoicePicker) },
                colors = videoFieldColors())
            // The footer says that material IDs and similar management data are not sent to the
            // model.
            Text(text = "参考图在角色被分镜引用且模型支持参考图时发送。未填写音色编号时使用云端音频服务的默认音色；素材编号等管理信息不发送给模型。",
                color = TextTertiary,
                fontSize = 10.sp,
                lineHeight = 15.sp)
        }
    }
}
