/*
 * Colors each match of QuickVideoMediaReferenceRegex in the field's text and makes it semibold,
 * without changing any characters.
 */
package com.calsatec.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal class QuickVideoReferenceVisualTransformation(
    private val referenceColor: Color,
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val annotated = buildAnnotatedString {
            append(text)
            // A match's range end is inclusive but addStyle's end is exclusive. For example, a
            // match at 4..9 is styled from 4 until 10.
            QuickVideoMediaReferenceRegex.findAll(text.text).forEach { match ->
                addStyle(
                    SpanStyle(color = referenceColor, fontWeight = FontWeight.SemiBold),
                    start = match.range.first,
                    end = match.range.last + 1,
                )
            }
        }
        // The text is appended unchanged, so cursor and selection offsets map one to one.
        return TransformedText(annotated, OffsetMapping.Identity)
    }
}
