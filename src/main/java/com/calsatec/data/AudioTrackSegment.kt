/*
 * Immutable value naming one audio file by path, with millisecond pauses before and after it that
 * both default to zero.
 */
package com.calsatec.data

data class AudioTrackSegment(
    val path: String,
    val pauseBeforeMs: Int = 0,
    val pauseAfterMs: Int = 0
)
