/*
 * Holds one prepared audio attempt: its endpoint, headers and JSON body text.
 */
package com.calsatec.data

data class CompiledAudioAttempt(
    val endpoint: String,
    val headers: Map<String, String>,
    val bodyJson: String
)
