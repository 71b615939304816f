/*
 * Binds one attachment to a download callback, producing a no-argument handler that forwards it.
 */
package com.calsatec.ui.screens

internal class ChatBubbleAttachmentDownload(
    private val onAttachmentDownload: (UiChatAttachment) -> Unit,
    private val attachment: UiChatAttachment,
) : () -> Unit {
    override fun invoke() = onAttachmentDownload(attachment)
}
