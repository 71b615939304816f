/*
 * Binds one attachment to a click callback, producing a no-argument handler that forwards it.
 */
package com.calsatec.ui.screens

internal class ChatBubbleAttachmentClick(
    private val onAttachmentClick: (UiChatAttachment) -> Unit,
    private val attachment: UiChatAttachment,
) : () -> Unit {
    override fun invoke() = onAttachmentClick(attachment)
}
