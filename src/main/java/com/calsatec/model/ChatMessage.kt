/*
 * Pairs a role string with its message text; neither has a default.
 */
package com.calsatec.model

data class ChatMessage(
    val role: String,
    val content: String
)
