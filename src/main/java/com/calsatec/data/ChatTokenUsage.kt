/*
 * Four token counts for one exchange; any left unset defaults to zero.
 */
package com.calsatec.data

data class ChatTokenUsage(
    val inputTokens: Int = 0,
    val outputTokens: Int = 0,
    val cachedTokens: Int = 0,
    val reasoningTokens: Int = 0,
)
