package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.calsatec.model.StoryboardShot
import com.calsatec.ui.theme.textSecondary

// Auto-generated shot names ("分镜 N" / "镜头 N") are replaced by the shot's current position.
private val DefaultShotCardNamePattern = Regex("""^(?:分镜|镜头)\s*\d+$""")

private fun displayShotCardName(shot: StoryboardShot): String {
    val title = shot.title.trim()
    return if (title.isBlank() || DefaultShotCardNamePattern.matches(title)) "分镜 ${shot.order + 1}" else title
}

@Composable
private fun CandidateActionButton(
    label: String,
    color: Color,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable so the fill and the press feedback stay inside
    // the rounded corners.
    Box(
        modifier = Modifier
            .height(27.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(color.copy(alpha = 0.08f))
            .border(1.dp, color.copy(alpha = 0.58f), RoundedCornerShape(5.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = color, fontSize = 9.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

@Composable
private fun ShotDurationAction(mode: String, seconds: Int, autoDetectedSeconds: Int?, onClick: () -> Unit) {
    // Any mode other than "auto" shows the fixed seconds. Auto mode adds the detected seconds only
    // when they are known, so auto with 5 shows "时长：自动·5秒".
    val value = if (mode == "auto") autoDetectedSeconds?.let { "时长：自动·${it}秒" } ?: "时长：自动" else "时长：${seconds}秒"
    Box(
        modifier = Modifier
            .widthIn(min = 66.dp)
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 5.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The minimum width keeps short labels from shrinking, and long labels are cut to one line
        // with an ellipsis.
        Text(value, color = textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
