/*
 * Wraps a list of Choice entries, each holding one ChatMessage.
 */
package com.calsatec.model

data class ChatResponse(
    val choices: List<Choice>
)
