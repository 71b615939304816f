/*
 * Holds one chat conversation as a value: its messages and tool calls, its model and prompt
 * settings, and fields tracking the current request and unread replies.
 */
package com.calsatec.model

/**
 * Both timestamps default to the clock reading at construction, so copy() keeps the earlier values
 * unless they are passed explicitly.
 */
data class ChatConversation(
    val id: String = "",
    val serverConversationId: String = "",
    val name: String = "新对话",
    val messages: List<ChatConversationMessage> = emptyList(),
    val toolCalls: List<ChatGenerationToolCall> = emptyList(),
    val modelName: String = "",
    val systemPrompt: String = "",
    val reasoningLevel: String = "default",
    val videoSendMode: String = "auto",
    val appToolsEnabled: Boolean = true,
    val requestId: String = "",
    val requestStatus: String = "",
    val requestRelayJobId: String = "",
    val requestRelayBaseUrl: String = "",
    val requestStartedAt: Long = 0L,
    val hasUnreadReply: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
