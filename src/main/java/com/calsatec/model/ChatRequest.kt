/*
 * Bundles a model name with an ordered list of chat messages.
 */
package com.calsatec.model

data class ChatRequest(
    val model: String,
    val messages: List<ChatMessage>
)
