/*
 * Pairs a text string with a list of UiChatAttachment values; both default to empty.
 */
package com.calsatec.ui.screens

internal data class ChatAppToolExecutionResult(
    val text: String = "",
    val attachments: List<UiChatAttachment> = emptyList()
)
