/*
 * Fills a LazyListScope with one clickable card per model choice. The class serves as the content
 * lambda of a lazy list, so its body runs each time the list content is built. Each card shows the
 * model name, then the API name when it is not blank, then a red warning when the API lacks
 * built-in vision support. The card equal to the selected choice is tinted and outlined in purple,
 * and a tap hands that card's choice to onSelect.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textTertiary

private class ImageReverseModelPickerList(
    private val filtered: List<ImageReverseModelChoice>,
    private val selected: ImageReverseModelChoice,
    private val onSelect: (ImageReverseModelChoice) -> Unit
) : Function1<androidx.compose.foundation.lazy.LazyListScope, Unit> {
    override fun invoke(lazyColumn: androidx.compose.foundation.lazy.LazyListScope) {
        // Copies the fields into locals so the item lambda captures plain values instead of the
        // instance.
        val filtered = filtered
        val selected = selected
        val onSelect = onSelect
        // No key is given, so rows are identified by position, and an empty filtered list produces
        // no rows.
        lazyColumn.items(filtered.size) { index ->
            val choice = filtered[index]
            // Equality decides the highlight, not identity.
            val isSelected = (selected == choice)
            val radius = 10.dp
            // Clip comes before background and clickable so the fill and the touch ripple follow
            // the 10 dp corners. Padding comes last, so it sits inside the border and the
            // clickable area.
            val itemModifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(radius))
                .background(if (isSelected) purple700.copy(alpha = 0.16f) else cardBackground)
                .border(
                    1.dp,
                    if (isSelected) purple700.copy(alpha = 0.75f) else cardBorder,
                    RoundedCornerShape(radius)
                )
                .clickable { onSelect(choice) }
                .padding(11.dp)
            Column(modifier = itemModifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                androidx.compose.material3.Text(
                    text = choice.model,
                    color = textPrimary,
                    fontSize = 13.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                )

                // When the API name is empty or whitespace, the card shows only the model line.
                if (choice.api.name.isNotBlank()) {
                    androidx.compose.material3.Text(
                        text = choice.api.name,
                        color = textTertiary,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                    )
                }

                // Warn when the model's API does not support image input
                val warn = !choice.api.builtInSupportsVision

                if (warn) {
                    androidx.compose.material3.Text(
                        text = "该模型未开放图片识别，可能无法反推",
                        color = accentRed,
                        fontSize = 10.sp
                    )
                }
            }
        }
    }
}
