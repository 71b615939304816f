/*
 * Pairs a time in seconds with a URL; defaults are 0.0 and empty.
 */
package com.calsatec.data

data class ChatVideoFrame(
    val timeSeconds: Double = 0.0,
    val url: String = "",
)
