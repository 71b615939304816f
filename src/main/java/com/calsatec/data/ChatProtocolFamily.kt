/*
 * Lists four chat protocol families as constants for other code to branch on.
 */
package com.calsatec.data

enum class ChatProtocolFamily {
    OPENAI_CHAT,
    OPENAI_RESPONSES,
    ANTHROPIC_MESSAGES,
    GEMINI_CONTENT,
}
