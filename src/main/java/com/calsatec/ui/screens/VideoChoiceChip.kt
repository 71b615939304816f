/*
 * Draws a rounded text chip whose colour, weight and border mark it as selected or disabled, and
 * maps the "auto" parameter value to its display label.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

/** A selectable parameter chip of the video screens (ratio, resolution, duration, audio mode…). */
@Composable
fun VideoChoiceChip(label: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // Clip comes before background so the fill keeps the 16 dp corners, and padding comes after
    // clickable so taps on the padded edge count too; with enabled false the chip ignores taps but
    // is still drawn.
    Text(
        label,
        color = when {
            // Selection is tested first, so a selected chip stays accent green even when disabled;
            // disabled only dims unselected chips.
            selected -> accentGreen
            enabled -> textSecondary
            else -> textTertiary
        },
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(cardBackground)
            .border(1.dp, if (selected) accentGreen else cardBorder, RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    )
}

/** The label of a ratio or resolution value: "auto" reads 自动, the others stand as they are. */
fun videoParameterLabel(value: String): String = if (value == "auto") "自动" else value
