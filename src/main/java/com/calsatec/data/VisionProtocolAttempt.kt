/*
 * Records one protocol attempt's HTTP status, reply text or failure message.
 */
package com.calsatec.data

data class VisionProtocolAttempt(
    val httpCode: Int,
    val content: String = "",
    val failureMessage: String = ""
)
