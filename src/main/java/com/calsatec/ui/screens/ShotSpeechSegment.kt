/*
 * Immutable record of one spoken line in a shot: speaker, text, voice and any unresolved speaker
 * name.
 */
package com.calsatec.ui.screens

private data class ShotSpeechSegment(
    val speaker: String,
    val text: String,
    val voice: String,
    val unresolvedSpeaker: String = ""
)
