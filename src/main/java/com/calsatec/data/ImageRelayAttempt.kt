/*
 * Holds an availability flag alongside a result pair of flag and text.
 */
package com.calsatec.data

data class ImageRelayAttempt(
    val available: Boolean,
    val result: Pair<Boolean, String>,
)
