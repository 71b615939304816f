/*
 * Highlights every match of ChatMediaReferenceRegex in the input with the given colour and
 * semibold weight. Only styles are added, so the characters and their positions stay the same.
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

internal class ChatReferenceVisualTransformation(
    private val referenceColor: Color
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val styled = buildAnnotatedString {
            append(text)
            // Regex ranges are inclusive, so the span end is last + 1; a match covering 3..7
            // styles offsets 3 up to 8 exclusive.
            ChatMediaReferenceRegex.findAll(text.text).forEach { match ->
                addStyle(
                    SpanStyle(
                        color = referenceColor,
                        fontWeight = FontWeight.SemiBold
                    ),
                    match.range.first,
                    match.range.last + 1
                )
            }
        }
        // Identity mapping holds because the text length never changes.
        return TransformedText(styled, OffsetMapping.Identity)
    }
}
