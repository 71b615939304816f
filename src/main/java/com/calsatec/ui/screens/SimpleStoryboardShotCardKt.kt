package com.calsatec.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

@Composable
private fun SimpleShotAction(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    color: Color = textSecondary
) {
    Text(
        label,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 5.dp, vertical = 7.dp), color = if (enabled) color else textTertiary.copy(0.35f),
        fontSize = 11.sp, fontWeight = FontWeight.Medium
    )
}

private fun replaceMentionAtCursor(value: TextFieldValue, name: String): TextFieldValue {
    val cursor = value.selection.end.coerceIn(0, value.text.length)
    val prefix = value.text.substring(0, cursor)
    // The token being typed runs back from the cursor to an '@' with no whitespace or punctuation
    // between. If there is none, the mention is inserted at the cursor.
    val start = Regex("@[^@\\s，。,.！？!?；;：:]*$").find(prefix)?.range?.first ?: cursor
    // If the name already follows the cursor (ignoring case), it is consumed so it is not
    // duplicated.
    val end = if (value.text.regionMatches(cursor, name, 0, name.length, ignoreCase = true)) cursor + name.length else cursor
    // Add a trailing space unless whitespace already follows.
    val replacement = "@$name" + if (end >= value.text.length || !value.text[end].isWhitespace()) " " else ""
    val text = value.text.replaceRange(start, end, replacement)
    return TextFieldValue(text, selection = TextRange((start + replacement.length).coerceAtMost(text.length)))
}

// Matches "@name" for any of the given names, followed by whitespace, the end of the text or punctuation.
internal fun storyboardMentionRegex(names: List<String>): Regex? =
    if (names.isEmpty()) {
        null
    } else {
        // Escaping makes regex metacharacters in names match literally.
        val alternatives = names.joinToString("|") { Regex.escape(it) }
        Regex(
            "@(?:$alternatives)" +
                "(?=\\s|$|[，。,.！？!?；;：:()（）\\[\\]【】])",
            RegexOption.IGNORE_CASE
        )
    }

// When a deletion touches a mention, removes the whole mention (and one following whitespace) instead.
internal fun applyAtomicStoryboardMentionDeletion(
    oldValue: TextFieldValue,
    newValue: TextFieldValue,
    names: List<String>
): TextFieldValue {
    // Only edits that shorten the text count as deletions.
    if (newValue.text.length >= oldValue.text.length) return newValue
    val regex = storyboardMentionRegex(names) ?: return newValue
    val oldText = oldValue.text
    val newText = newValue.text
    // Common prefix and suffix bound the deleted span, and the suffix is capped so the two never
    // overlap. Example: "hi @Ann x" becomes "hi @An x" by deleting at index 6. That gives prefix 6
    // and suffix 2, so the deleted span is 6 until 7.
    val prefixLength = oldText.zip(newText).takeWhile { (old, new) -> old == new }.size
    val maximumSuffix = minOf(oldText.length - prefixLength, newText.length - prefixLength)
    val suffixLength = (0 until maximumSuffix).takeWhile { index ->
        oldText[oldText.lastIndex - index] == newText[newText.lastIndex - index]
    }.size
    val deletedStart = prefixLength
    val deletedEnd = oldText.length - suffixLength
    // Half-open overlap test. Only the first mention touched is removed, even if the deletion
    // spans several.
    val mention = regex.findAll(oldText).firstOrNull { match ->
        deletedStart < match.range.last + 1 && deletedEnd > match.range.first
    } ?: return newValue

    // Also take one whitespace after the mention, so removing it leaves no double gap.
    val deletionEnd = if (
        mention.range.last + 1 < oldText.length &&
        oldText[mention.range.last + 1].isWhitespace()
    ) {
        mention.range.last + 2
    } else {
        mention.range.last + 1
    }
    val text = oldText.removeRange(mention.range.first, deletionEnd)
    return TextFieldValue(
        text = text,
        selection = TextRange(minOf(mention.range.first, text.length))
    )
}
