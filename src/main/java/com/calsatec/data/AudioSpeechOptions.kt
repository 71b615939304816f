/*
 * Immutable speech-synthesis settings whose defaults are speed 1f, pitch 0f, empty text fields and
 * "mp3" as the response format.
 */
package com.calsatec.data

data class AudioSpeechOptions(
    val emotion: String = "",
    val speed: Float = 1f,
    val pitch: Float = 0f,
    val emphasis: String = "",
    val pronunciation: String = "",
    val responseFormat: String = "mp3"
)
