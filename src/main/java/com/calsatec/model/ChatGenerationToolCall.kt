/*
 * Holds the state of one generation tool call, linking a parent task and message to a child task,
 * with quoted credits, an error text and media settings.
 */
package com.calsatec.model

/**
 * Every field has a default, so this can be built with no arguments; status then starts as
 * awaiting_confirmation.
 */
data class ChatGenerationToolCall(
    val id: String = "",
    val parentTaskId: String = "",
    val name: String = "",
    val status: String = "awaiting_confirmation",
    val prompt: String = "",
    val modelDisplayName: String = "",
    val quotedCredits: Double = 0.0,
    val childTaskId: String = "",
    val childTaskStatus: String = "",
    val errorMessage: String = "",
    val aspectRatio: String = "",
    val resolution: String = "",
    val quality: String = "",
    val durationSeconds: Int = 0,
    val parentMessageId: String = "",
    val cardNumber: Int = 0
)
