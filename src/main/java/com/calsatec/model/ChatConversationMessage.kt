/*
 * Holds one conversation message; role defaults to user, attachments and processing steps to empty
 * lists.
 */
package com.calsatec.model

data class ChatConversationMessage(
    val id: String = "",
    val role: String = "user",
    val text: String = "",
    val attachments: List<ChatMediaAttachment> = emptyList(),
    val time: String = "",
    val processingSteps: List<String> = emptyList(),
    val sourceTaskId: String = "",
)
