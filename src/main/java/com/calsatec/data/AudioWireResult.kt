package com.calsatec.data

/**
 * Every field defaults to empty or false, so callers set only what applies.
 */
data class AudioWireResult(
    val audioUrl: String = "",
    val audioBase64: String = "",
    val taskId: String = "",
    val status: String = "",
    val error: String = "",
    val isFinal: Boolean = false
)
