/*
 * Timeline entry that points at a shot by id, with millisecond trim bounds and a transition that
 * defaults to cut.
 */
package com.calsatec.model

data class EpisodeTimelineClip(
    val id: String = "",
    val shotId: String = "",
    val enabled: Boolean = true,
    val trimStartMs: Long = 0,
    val trimEndMs: Long = 0,
    val transition: String = EpisodeTransition.CUT,
    val transitionDurationMs: Int = 0,
)
