/*
 * Bundles reply text with tool calls and attachments, both defaulting empty.
 */
package com.calsatec.ui.screens

internal data class ChatModelReply(
    val text: String,
    val toolCalls: List<ChatAppToolCall> = emptyList(),
    val attachments: List<UiChatAttachment> = emptyList()
)
