/*
 * Shows a fullscreen editor for the video prompt that edits a separate draft,
 * fullscreenPromptValue, instead of promptValue. The close icon and the cancel button only set
 * showFullscreenPrompt to false, so promptValue keeps its old text. The confirm button copies the
 * draft into promptValue and then hides the panel. The field's placeholder shows a reference
 * summary with ratio, resolution and duration fixed to the first option of each list. The only
 * setting in that summary that writes back to caller state is h3Mode.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsatec.ui.theme.AccentGreen
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.TextPrimary
import com.calsatec.ui.theme.TextSecondary

/**
 * All three option lists must be non-empty. The placeholder calls first() on each one, and first()
 * throws NoSuchElementException on an empty list whenever the field is empty.
 */
@Composable
fun QuickVideoPromptSection(
    fullscreenPromptValue: MutableState<TextFieldValue>,
    showFullscreenPrompt: MutableState<Boolean>,
    usesBuiltInInputModes: Boolean,
    supportsBuiltInReferenceImages: Boolean,
    supportsBuiltInReferenceVideos: Boolean,
    supportsBuiltInReferenceAudios: Boolean,
    ratioOptions: List<String>,
    resolutionOptions: List<String>,
    builtInDurations: List<Int>,
    h3Mode: MutableState<String>,
    promptValue: MutableState<TextFieldValue>,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("视频提示词", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.weight(1f))
            IconButton(
                onClick = { showFullscreenPrompt.value = false },
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "关闭",
                    tint = TextPrimary,
                )
            }
        }
        // The field edits only the draft, and weight(1f) lets it fill the column height left
        // between the header row and the button row.
        OutlinedTextField(
            value = fullscreenPromptValue.value,
            onValueChange = { fullscreenPromptValue.value = it },
            modifier = Modifier.fillMaxWidth().weight(1f),
            readOnly = false,
            placeholder = {
                ChronologicalSupportedReferenceSummary(
                    supportsImages = if (usesBuiltInInputModes) supportsBuiltInReferenceImages else false,
                    supportsVideos = if (usesBuiltInInputModes) supportsBuiltInReferenceVideos else false,
                    supportsAudios = if (usesBuiltInInputModes) supportsBuiltInReferenceAudios else false,
                    selectedRatio = ratioOptions.first(),
                    ratioOptions = ratioOptions,
                    selectedResolution = resolutionOptions.first(),
                    resolutionOptions = resolutionOptions,
                    selectedDuration = builtInDurations.first(),
                    durationOptions = builtInDurations,
                    h3Mode = h3Mode.value,
                    onRatioClick = { },
                    onResolutionClick = { },
                    onDurationClick = { },
                    onH3ModeChange = { value -> h3Mode.value = value },
                )
            },
            visualTransformation = QuickVideoReferenceVisualTransformation(AccentGreen),
            shape = RoundedCornerShape(12.dp),
            colors = videoFieldColors(),
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Each button has weight 1f, so the two split the row width equally.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel does not clear fullscreenPromptValue, so the draft text stays in that state
            // after the panel is hidden.
            TextButton(
                onClick = { showFullscreenPrompt.value = false },
                modifier = Modifier.weight(1f),
            ) {
                Text("取消", color = TextSecondary, fontSize = 15.sp)
            }
            Button(
                onClick = {
                    // Copy the fullscreen edit back into the main prompt and close
                    promptValue.value = fullscreenPromptValue.value
                    showFullscreenPrompt.value = false
                },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = Purple700),
            ) {
                Text("确认", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
