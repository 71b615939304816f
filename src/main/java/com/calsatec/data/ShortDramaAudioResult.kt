/*
 * Carries a generation outcome as a success flag plus a message.
 */
package com.calsatec.data

data class ShortDramaAudioResult(
    val success: Boolean,
    val message: String
)
