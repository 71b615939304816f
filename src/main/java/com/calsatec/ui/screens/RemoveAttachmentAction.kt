/*
 * Click handler that removes a pending attachment. It strips the attachment's index-based
 * reference from the input text, deletes its file, and drops it from the pending list. It then
 * hides reference mentions once no attachments are left.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

private class RemoveAttachmentAction(
    private val attachment: UiChatAttachment,
    private val context: Context,
    private val pendingAttachments: MutableState<List<UiChatAttachment>>,
    private val inputValue: MutableState<TextFieldValue>,
    private val showReferenceMentions: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The position must be read before the list is updated. The reference text is keyed by
        // index, and the item can no longer be found afterwards.
        val index = pendingAttachments.value.indexOf(attachment)
        if (index >= 0) {
            val text = removeChatMediaReference(inputValue.value.text, index)
            // The cursor start is clamped to the new text length so it cannot sit past the end of
            // the shorter text.
            inputValue.value = inputValue.value.copy(text = text, selection = TextRange(inputValue.value.selection.start.coerceAtMost(text.length)))
        }
        deleteChatAttachmentFile(context, attachment)
        pendingAttachments.value = pendingAttachments.value - attachment
        if (pendingAttachments.value.isEmpty()) showReferenceMentions.value = false
    }
}
