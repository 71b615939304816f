/*
 * Immutable value pairing one endpoint and a list of fallback endpoints with one payload string.
 */
package com.calsatec.data

data class AudioSpeechRequestPreview(
    val endpoint: String,
    val fallbackEndpoints: List<String>,
    val payload: String
)
