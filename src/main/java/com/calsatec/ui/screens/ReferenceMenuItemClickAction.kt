/*
 * Inserts a numbered reference mention at the prompt's cursor, or in place of its selection, then
 * closes the mention menu.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.jvm.internal.Lambda

@PublishedApi
internal class ReferenceMenuItemClickAction(private val index: Int, private val isVideo: Boolean, private val isAudio: Boolean, private val promptValueState: MutableState<TextFieldValue>, private val showReferenceMentionsState: MutableState<Boolean>) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        val idx = index
        // The label number is one-based: index 0 gives the chosen prefix followed by 1.
        val base = if (isVideo) "视频素材${idx + 1}" else if (isAudio) "音频素材${idx + 1}" else "图${idx + 1}"
        val source = promptValueState.value
        var mention = base
        // Pad the mention with spaces so it does not run into the surrounding text.
        if (source.selection.start > 0 && (source.text[source.selection.start - 1] != ' ' && source.text[source.selection.start - 1] != '\n')) {
            mention = " $mention"
        }
        // With text "ab" and the cursor at 1, both sides get a space, so the mention is the label
        // padded as " label ".
        if (source.selection.end < source.text.length && source.text[source.selection.end] != ' ' && source.text[source.selection.end] != '\n') {
            mention = "$mention "
        }
        // Any selected text between start and end is replaced by the mention.
        val updatedText = source.text.substring(0, source.selection.start) +
                mention + source.text.substring(source.selection.end)
        // The new cursor is a collapsed range just after the inserted mention, including any
        // trailing space.
        val newCursor = source.selection.start + mention.length
        promptValueState.value = TextFieldValue(updatedText, TextRange(newCursor))
        showReferenceMentionsState.value = false
    }
}
