/*
 * Highlights each occurrence of every option's token in bold with a color chosen by the option's
 * links, adding only styles so offsets map one to one.
 */
package com.calsatec.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.purple700

internal class StoryboardMentionVisualTransformation(
    private val options: List<StoryboardMentionOption>
) : VisualTransformation {
    override fun filter(text: androidx.compose.ui.text.AnnotatedString): TransformedText {
        val builder = AnnotatedString.Builder()
        builder.append(text)
        // Longer tokens are styled first, so spans for shorter tokens that overlap them are added
        // afterwards.
        options.sortedByDescending { it.token.length }.forEach { option ->
            storyboardTokenRegex(option.token).findAll(text.text).forEach { match ->
                builder.addStyle(
                    SpanStyle(
                        color = when {
                            // A material id wins: an option with both material and asset ids is
                            // purple, one with neither is accent green, and one with only an asset
                            // id is light blue.
                            option.materialId != null -> purple700
                            option.assetId == null -> accentGreen
                            else -> Color(0xFF7EC8E3)
                        },
                        fontWeight = FontWeight.Bold
                    ),
                    match.range.first,
                    match.range.last + 1
                )
            }
        }
        // Identity mapping holds because the text itself is unchanged.
        return TransformedText(builder.toAnnotatedString(), OffsetMapping.Identity)
    }
}
