package com.calsatec.ui.screens

private class ChatBubbleAttachmentClick(
    private val onAttachmentClick: (UiChatAttachment) -> Unit,
    private val attachment: UiChatAttachment,
) : () -> Unit {
    /**
     * Every call reports the attachment fixed at construction.
     */
    override fun invoke() = onAttachmentClick(attachment)
}
