/*
 * Renders one selectable entry of a model picker as a rounded, clickable card with a header row
 * and an optional info line. The header holds the name, an optional price chip and, when selected,
 * a check mark. The info line turns the capabilities string into small chips and shows up to two
 * badges, duration and success rate, taken from the optional ModelPerformanceBadges. A custom
 * measure policy keeps the badges at the right edge and drops them below the chips only when the
 * two would collide. The time and success tints are chosen by light or dark theme.
 */
package com.calsatec.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.model.ModelPerformanceBadges
import com.calsatec.ui.theme.ThemeState
import com.calsatec.ui.theme.purple700

/**
 * Stateless: selection and clicks belong to the caller, which must pass a new selected value for
 * the highlight, border and check mark to change.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CompactModelPickerCard(
    name: String,
    price: String,
    capabilities: String,
    performance: ModelPerformanceBadges?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // timeColor tints both the selected check mark and the duration badge, so both follow the
    // theme together.
    val isLight = ThemeState.isLight()
    val timeColor = if (isLight) Color(0xFF1D4ED8) else Color(0xFFA3C4FF)
    val successColor = if (isLight) Color(0xFF047857) else Color(0xFF6CE4B4)
    // Both are null when performance is null, which hides the matching badge and, with blank
    // capabilities, the whole info line.
    val durationText = performance?.durationText()
    val successText = performance?.successText()
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) ModelPickerColors.Selected else ModelPickerColors.Card)
            .border(1.dp, if (selected) purple700 else ModelPickerColors.Border, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // weight(1f) gives the name whatever width the price chip and check icon leave, so
            // those stay at the end and a long name wraps instead of pushing them out.
            Text(
                text = name,
                modifier = Modifier.weight(1f),
                color = ModelPickerColors.Emphasis,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // A blank price shows no chip; a long one is capped at 140 dp and right-aligned, so it
            // wraps within that width.
            if (price.isNotBlank()) {
                Text(
                    text = price,
                    modifier = Modifier
                        .widthIn(max = 140.dp)
                        .background(ModelPickerColors.PriceBackground, RoundedCornerShape(4.dp))
                        .border(1.dp, ModelPickerColors.PriceBorder, RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                    color = ModelPickerColors.Emphasis,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.End,
                )
            }
            if (selected) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = "当前模型",
                    modifier = Modifier.size(15.dp),
                    tint = timeColor,
                )
            }
        }
        if (capabilities.isNotBlank() || durationText != null || successText != null) Layout(
            content = {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // Capabilities arrive as one string joined by " · "; each non-blank piece
                    // becomes its own chip, so "Vision · Tools" gives two chips and empty pieces
                    // from doubled separators are dropped.
                    capabilities.split(" · ").filter(String::isNotBlank).forEach { label ->
                        Text(
                            text = label,
                            modifier = Modifier.background(
                                ModelPickerColors.ParameterBackground,
                                RoundedCornerShape(4.dp),
                            ).border(1.dp, ModelPickerColors.ParameterBorder, RoundedCornerShape(4.dp))
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                            color = ModelPickerColors.ParameterText,
                            fontSize = 11.sp,
                            lineHeight = 16.sp,
                        )
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (durationText != null) {
                        PerformanceLabel(
                            text = durationText,
                            description = "平均耗时 $durationText",
                            icon = Icons.Outlined.Schedule,
                            color = timeColor,
                        )
                    }
                    if (successText != null) {
                        PerformanceLabel(
                            text = successText,
                            description = "成功率 $successText",
                            icon = Icons.Outlined.CheckCircle,
                            color = successColor,
                        )
                    }
                }
            },
            // Badges are right-aligned; they move below the capabilities when both don't fit on one line.
            measurePolicy = object : MeasurePolicy {
                // Children arrive in content order, so index 0 is the capability FlowRow and index
                // 1 is the badge Row; reordering the content would swap them.
                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints,
                ): MeasureResult {
                    // Zeroed minimums let each child report its natural width instead of being
                    // stretched to the card width, which the wrap test below relies on.
                    val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
                    val capabilityPlaceable = measurables[0].measure(looseConstraints)
                    val badgesPlaceable = measurables[1].measure(looseConstraints)
                    // Wrap only when both parts have content and their widths plus a 6 dp gap
                    // exceed the line: at 2x density with maxWidth 300 px, chips of 200 px and
                    // badges of 90 px need 200 + 12 + 90 = 302 px, so the badges move down. If
                    // either side is empty, nothing wraps.
                    val wrapCapabilities = badgesPlaceable.width > 0 &&
                        capabilityPlaceable.width > 0 &&
                        capabilityPlaceable.width + 6.dp.roundToPx() +
                            badgesPlaceable.width > constraints.maxWidth
                    // Stacked height is both heights plus a 3 dp gap; otherwise it is the taller
                    // of the two.
                    val actualHeight = if (wrapCapabilities) {
                        capabilityPlaceable.height + badgesPlaceable.height + 3.dp.roundToPx()
                    } else {
                        maxOf(capabilityPlaceable.height, badgesPlaceable.height)
                    }
                    // The layout always takes the full width, so badges placed at maxWidth minus
                    // their own width sit flush right on either line.
                    return layout(constraints.maxWidth, actualHeight) {
                        capabilityPlaceable.placeRelative(0, 0)
                        badgesPlaceable.placeRelative(
                            x = constraints.maxWidth - badgesPlaceable.width,
                            y = if (wrapCapabilities) capabilityPlaceable.height + 3.dp.roundToPx() else 0,
                        )
                    }
                }
            },
        )
    }
}

/**
 * Draws one badge as an icon and short text on a 7% alpha wash of its color; the icon's content
 * description carries the labeled text for screen readers.
 */
@Composable
private fun PerformanceLabel(
    text: String,
    description: String,
    icon: ImageVector,
    color: Color,
) {
    Row(
        modifier = Modifier.background(color.copy(alpha = 0.07f), RoundedCornerShape(3.dp))
            .padding(horizontal = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = description,
            modifier = Modifier.size(12.dp),
            tint = color,
        )
        Text(
            text = text,
            color = color,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }
}
