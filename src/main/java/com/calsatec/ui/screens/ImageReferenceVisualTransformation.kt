/*
 * Colors and bolds every "@图" followed by digits in a text field's content without changing its
 * characters, so cursor positions map one to one.
 */
package com.calsatec.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Visually highlights image reference tokens matched by [ImageReferenceRegex].
 */
/** A reference to the Nth reference image in a prompt, as "@图N". */
val ImageReferenceRegex = Regex("@图\\d+")

class ImageReferenceVisualTransformation(
    private val referenceColor: Color
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val builder = AnnotatedString.Builder()
        builder.append(text)
        // addStyle takes an exclusive end, so the inclusive range.last gets 1 added; for "@图12" at
        // index 0 the style spans 0 to 4.
        ImageReferenceRegex.findAll(text.text).forEach { match ->
            builder.addStyle(
                SpanStyle(
                    color = referenceColor,
                    fontWeight = FontWeight.SemiBold
                ),
                match.range.first,
                match.range.last + 1
            )
        }
        // The identity mapping holds only because styling leaves length and characters unchanged;
        // inserting or removing characters here would need a real mapping.
        return TransformedText(
            text = builder.toAnnotatedString(),
            offsetMapping = OffsetMapping.Identity
        )
    }
}
