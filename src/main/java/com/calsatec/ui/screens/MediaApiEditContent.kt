/*
 * Builds the composable content for the bottom of the media service edit dialog: an optional red
 * error line, a divider, and a row holding a cancel button and a save button. All form fields come
 * in as MutableState holders shared with the caller, so the save handler reads their current
 * values at click time, not the values from when the lambda was built. Cancel simply calls
 * onDismiss. Save either hands a complete MediaApiDraft to onSave or writes a message into
 * errorMsg, which this same lambda then shows above the divider on the next recomposition.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.model.AudioVoicePreset
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.textSecondary
import java.util.UUID

/** 媒体服务编辑弹窗底部：错误提示与取消、保存按钮 */
internal fun mediaApiEditContent(
    errorMsg: MutableState<String>,
    onDismiss: () -> Unit,
    onSave: (MediaApiDraft) -> Unit,
    existingConfig: MediaApiDraft?,
    name: MutableState<String>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    provider: MutableState<String>,
    selectedModel: MutableState<String>,
    modelList: MutableState<List<String>>,
    voicePresetModel: MutableState<String>,
    voicePresets: MutableState<List<AudioVoicePreset>>,
): @Composable () -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Because errorMsg is read inside the composable, the save handler's write to it triggers
        // a recomposition. A blank or whitespace-only message hides the line entirely.
        if (errorMsg.value.isNotBlank()) {
            Text(
                text = errorMsg.value,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                color = accentRed,
                fontSize = 12.sp
            )
        }
        // The divider is drawn whether or not an error is shown, so the button row keeps a fixed
        // separator above it.
        Divider(thickness = 1.dp, color = cardBorder)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons use weight(1f), so they split the row width equally after the 12dp gap
            // between them.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = textSecondary),
                border = BorderStroke(1.dp, cardBorder),
            ) { }
            // Only name, baseUrl and apiKey are required to be non-blank. Provider, selected
            // model, the model list and voice presets pass through even when empty.
            Button(
                onClick = {
                    if (name.value.isNotBlank() && baseUrl.value.isNotBlank() && apiKey.value.isNotBlank()) {
                        // When editing, the existing draft's id is kept so the saved draft refers
                        // to the same entry. A new draft gets a fresh random UUID string instead.
                        val id = existingConfig?.id ?: UUID.randomUUID().toString()
                        // The arguments are positional, so their order must match the
                        // MediaApiDraft constructor's parameter order exactly.
                        onSave(
                            MediaApiDraft(
                                id, name.value, baseUrl.value, apiKey.value, provider.value,
                                selectedModel.value, modelList.value,
                                voicePresetModel.value, voicePresets.value
                            )
                        )
                    } else {
                        // The message is only set here and is not cleared by this code after a
                        // successful save.
                        errorMsg.value = "请填写名称、服务地址和服务密钥"
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                contentPadding = PaddingValues(0.dp),
            ) { }
        }
    }
}
