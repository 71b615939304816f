/*
 * Draws one stage as a clickable chip for a lazy-list item, given the index the list passes in. It
 * looks up the stage at that index and that stage's progress entry, then styles the chip by
 * whether the stage is the selected one. A click sends the stage id to the supplied callback
 * through DramaWorkflowOpenStage.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.purple800
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

internal class DramaStageItemContent(
    private val items: List<DramaWorkspaceStage>,
    private val selectedStageId: String,
    private val progresses: List<DramaStageProgress>,
    private val onStageSelected: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val stage = items[index]
        val isActive = stage.id == selectedStageId
        // The first progress entry with a matching stage id is used; with none, progress is null
        // and the dot takes the neutral color.
        val progress = progresses.firstOrNull { it.stageId == stage.id }
        // Complete takes priority over attention, so a stage flagged both shows green; null
        // progress or neither flag gives the tertiary color.
        val progressDotColor = if (progress?.complete == true) accentGreen else if (progress?.attention == true) accentRed else textTertiary
        // The modifier order matters: clickable comes before padding, so the whole 36dp chip,
        // horizontal padding included, responds to taps.
        Row(
            modifier = Modifier
                .height(36.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(if (isActive) Brush.linearGradient(listOf(purple700, purple800)) else Brush.linearGradient(listOf(cardBackground, cardBackground)))
                .border(1.dp, if (isActive) Color.Transparent else cardBorder, RoundedCornerShape(9.dp))
                .clickable(onClick = DramaWorkflowOpenStage(onStageSelected, stage))
                .padding(horizontal = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            Icon(stage.icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = if (isActive) Color.White else textSecondary)
            Text(text = stage.label, color = if (isActive) Color.White else textSecondary, fontSize = 12.sp, fontWeight = if (isActive) androidx.compose.ui.text.font.FontWeight.Bold else androidx.compose.ui.text.font.FontWeight.Medium)
            // The dot is a circle (50 percent corners); on the active chip it is near-white unless
            // the stage is complete, in which case it stays green.
            Box(modifier = Modifier.size(7.dp).clip(RoundedCornerShape(50)).background(if (isActive && progress?.complete != true) Color.White.copy(alpha = 0.85f) else progressDotColor))
        }
    }
}
