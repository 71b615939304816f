/*
 * Draws a 1 dp rounded-rectangle outline over composable content, leaving an open stretch in the
 * top edge where label content can sit. Used as a draw-with-content callback, it paints the
 * content first and then strokes the outline on top. The open stretch appears only when at least
 * one of the save or show-saved callbacks is non-null. The stroke color follows the shared focus
 * flag, which is read again on each draw.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.calsatec.ui.theme.inputBorder

internal class PromptBorderDrawer(
    private val onSavePrompt: (() -> Unit)?,
    private val onShowSavedPrompts: (() -> Unit)?,
    private val labelColor: Color,
    private val promptHasFocus: MutableState<Boolean>,
) : (ContentDrawScope) -> Unit {
    override fun invoke(drawWithContent: ContentDrawScope) {
        drawWithContent.drawContent()
        val strokeWidth = with(drawWithContent) { 1.dp.toPx() }
        // Half the stroke width: a stroke is centered on its path, so this offset keeps the whole
        // line inside the bounds.
        val inset = strokeWidth / 2f
        val cornerRadius = with(drawWithContent) { 12.dp.toPx() }
        val labelGap = with(drawWithContent) { 24.dp.toPx() }
        val showLabel = onSavePrompt != null || onShowSavedPrompts != null
        val labelRight =
            if (showLabel) drawWithContent.size.width - labelGap
            else cornerRadius
        val labelWidth = if (showLabel) with(drawWithContent) { 145.dp.toPx() } else 0f
        // With labels, the gap is 145 dp wide and ends 24 dp from the right edge. For example, at
        // density 1 and width 300 px it runs from 131 to 276. coerceAtLeast keeps its left end
        // clear of the top-left curve on narrow fields. Without labels, both ends equal
        // cornerRadius, so there is no gap.
        val labelLeft = (labelRight - labelWidth).coerceAtLeast(cornerRadius)
        val borderColor =
            if (promptHasFocus.value) labelColor.copy(alpha = 0.6f)
            else inputBorder

        // Rounded border that leaves a gap in the top edge between labelLeft and labelRight for the labels
        val path = Path().apply {
            // The path runs clockwise from the gap's right end and stops at labelLeft without
            // calling close, so the segment between them is never stroked.
            moveTo(labelRight, inset)
            lineTo(drawWithContent.size.width - cornerRadius, inset)
            quadraticBezierTo(
                drawWithContent.size.width - inset,
                inset,
                drawWithContent.size.width - inset,
                cornerRadius,
            )
            lineTo(drawWithContent.size.width - inset, drawWithContent.size.height - cornerRadius)
            quadraticBezierTo(
                drawWithContent.size.width - inset,
                drawWithContent.size.height - inset,
                drawWithContent.size.width - cornerRadius,
                drawWithContent.size.height - inset,
            )
            lineTo(cornerRadius, drawWithContent.size.height - inset)
            quadraticBezierTo(
                inset,
                drawWithContent.size.height - inset,
                inset,
                drawWithContent.size.height - cornerRadius,
            )
            lineTo(inset, cornerRadius)
            quadraticBezierTo(inset, inset, cornerRadius, inset)
            lineTo(labelLeft, inset)
        }
        drawWithContent.drawPath(path, borderColor, style = Stroke(width = strokeWidth))
    }
}
