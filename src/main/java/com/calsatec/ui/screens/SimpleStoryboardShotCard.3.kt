package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoReferenceAsset
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textTertiary

// Removes any existing duration marker from the prompt and appends the requested one as its last line.
internal fun replaceShotDurationPrompt(prompt: String, mode: String, seconds: Int): String {
    // Matches the marker anywhere in a line, not just whole lines, with either key, a full- or
    // half-width colon, and either "auto" (any case), 自动 or 1–3 digits with an optional 秒.
    val durationLinePattern = Regex(
        "(?:时长|秒数)\\s*[：:]?\\s*(?:自动|auto|\\d{1,3}\\s*秒?)",
        RegexOption.IGNORE_CASE
    )
    // Blank lines are dropped, so a line that held only the marker leaves no gap; this also drops
    // every blank line the prompt already had.
    val lines = prompt
        .replace(durationLinePattern, "")
        .lines()
        .map { it.trimEnd() }
        .filter { it.isNotBlank() }
        .toMutableList()
    // Any mode other than "auto" writes a clamped count, e.g. 1 becomes "时长：2秒" and 1500 becomes
    // "时长：999秒". 999 stays within three digits, so the pattern can strip it on the next call.
    lines += if (mode == "auto") {
        "时长：自动"
    } else {
        "时长：${seconds.coerceIn(2, 999)}秒"
    }
    return lines.joinToString("\n").trim()
}
@Composable
private fun SourceChoiceRow(title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(cardBackground)
            .border(1.dp, cardBorder, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Add, contentDescription = null, tint = purple700)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(title, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = textTertiary, fontSize = 9.sp)
        }
    }
}
private fun projectLibraryReferenceAssets(project: VideoProject): List<VideoReferenceAsset> {
    // Takes ids referenced by characters or project assets; per-shot and first/last-frame assets
    // are excluded below. distinctBy keeps the first asset for a repeated id.
    val assetIds = (project.characters.flatMap { it.referenceAssetIds } + project.projectAssets.flatMap { it.referenceAssetIds }).toSet()
    return project.referenceAssets
        .filter { it.id in assetIds && it.role !in setOf("shot", "first_frame", "last_frame") }
        .distinctBy { it.id }
}
