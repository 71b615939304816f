/*
 * Renders one voice preset as a selectable rounded card row: a text column with the name, an
 * optional gender tag, the voice id and the style description, followed by a check mark when
 * selected and a preview button. The caller owns all state. Taps are only passed on through
 * onSelect and onPreviewClick, and the row redraws from the selected flag and the two voice-id
 * strings it receives. A blank previewingVoiceId means no preview is being generated, while
 * playingVoiceId is null or a non-matching id when nothing of this preset plays.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.model.AudioVoicePreset
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textTertiary

/**
 * Both voice-id parameters are matched against preset.voiceId by plain string equality, so the
 * caller must pass ids in exactly the same form as the preset holds them.
 */
@Composable
fun AudioVoicePresetItem(
    preset: AudioVoicePreset,
    selected: Boolean,
    previewingVoiceId: String,
    playingVoiceId: String?,
    onSelect: () -> Unit,
    onPreviewClick: () -> Unit
) {
    val presetShape = RoundedCornerShape(10.dp)
    // Selection is shown twice: as a purple700 border and as a purple700 fill at 16% alpha.
    // Unselected rows use the theme card border and background.
    val borderColor = if (selected) purple700 else cardBorder
    val backgroundColor = if (selected) purple700.copy(alpha = 0.16f) else cardBackground

    // Clip comes before background and border, so the fill and the click ripple follow the 10 dp
    // corners. Padding comes after clickable, so the whole card, padding included, is the touch
    // target for onSelect.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(presetShape)
            .background(backgroundColor)
            .border(1.dp, borderColor, presetShape)
            .clickable(onClick = onSelect)
            .padding(start = 11.dp, top = 8.dp, end = 5.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {            Row(verticalAlignment = Alignment.CenterVertically) {                Text(
                    text = preset.name.ifBlank { "未命名音色" },
                    color = textPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // When gender is blank, the tag and its 6 dp spacer are both left out, so no gap
                // follows the name.
                if (preset.gender.isNotBlank()) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = preset.gender,
                        modifier = Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(purple700.copy(alpha = 0.18f))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                        color = purple700,
                        fontSize = 9.sp
                    )
                }
            }
            // The voice id line is always shown, even when the id is blank, and is cut to one line
            // with an ellipsis.
            Text(
                text = "voice_id：${preset.voiceId}",
                color = accentGreen,
                fontSize = 9.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // A blank description falls back to placeholder text, and longer text is cut to two
            // lines with an ellipsis.
            Text(
                text = preset.styleDescription.ifBlank { "暂无风格描述" },
                color = textTertiary,
                fontSize = 9.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
        // The check mark sits outside the weighted column, so it keeps its 18 dp and the text
        // column shrinks to make room.
        if (selected) {            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = "已选择",
                modifier = Modifier.size(18.dp),
                tint = accentGreen
            )
        }
        // The button handles its own taps and calls onPreviewClick.
        IconButton(
            onClick = onPreviewClick,
            modifier = Modifier.size(38.dp),
            // While a preview is being generated, only that preset's button stays enabled.
            enabled = previewingVoiceId.isBlank() || previewingVoiceId == preset.voiceId
        ) {
            // The previewing state is checked first, so if previewingVoiceId and playingVoiceId
            // both equal "a" for preset "a", this branch wins. Both states show the same white 16
            // dp spinner.
            if (previewingVoiceId == preset.voiceId) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else if (playingVoiceId == preset.voiceId) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                // The idle play icon appears only when neither id matches, for example when
                // previewingVoiceId is blank and playingVoiceId is null.
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = "播放试听音频",
                    modifier = Modifier.size(16.dp),
                    tint = textPrimary
                )
            }
        }
    }
}
