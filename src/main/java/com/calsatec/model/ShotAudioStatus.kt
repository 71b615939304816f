/*
 * String constants naming the stages of a shot's audio generation.
 */
package com.calsatec.model

object ShotAudioStatus {
    const val IDLE = "idle"
    const val GENERATING = "generating"
    const val COMPLETED = "completed"
    const val FAILED = "failed"
}
