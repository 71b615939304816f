/*
 * String constants for a speech line's audio generation state.
 */
package com.calsatec.model

object SpeechLineAudioStatus {
    const val IDLE = "idle"
    const val GENERATING = "generating"
    const val COMPLETED = "completed"
    const val FAILED = "failed"

    /**
     * Lists the four states in declared order.
     */
    val options = listOf(IDLE, GENERATING, COMPLETED, FAILED)
}
