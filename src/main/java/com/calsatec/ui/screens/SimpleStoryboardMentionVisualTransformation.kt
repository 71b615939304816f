/*
 * Highlights storyboard mentions of the given names in a text field without changing the text. The
 * regex is built once per instance from the name list. Each filter call copies the input and adds
 * a colored, semibold span with a faint tinted background over every match.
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

private class SimpleStoryboardMentionVisualTransformation(
    names: List<String>,
    private val referenceColor: Color
) : VisualTransformation {
    /**
     * This may be null, and then filter returns the text with no highlighting.
     */
    private val regex = storyboardMentionRegex(names)

    override fun filter(text: AnnotatedString): TransformedText {
        val styled = buildAnnotatedString {
            append(text)
            // IntRange is inclusive, so a match spanning 3..6 is styled from 3 up to the exclusive
            // end 7.
            regex?.findAll(text.text)?.forEach { match ->
                addStyle(
                    style = SpanStyle(
                        color = referenceColor,
                        fontWeight = FontWeight.SemiBold,
                        background = referenceColor.copy(alpha = 0.14f)
                    ),
                    start = match.range.first,
                    end = match.range.last + 1
                )
            }
        }
        // Identity mapping holds because only styles are added, so every character keeps the same
        // position in both texts.
        return TransformedText(styled, OffsetMapping.Identity)
    }
}
