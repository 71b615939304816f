/*
 * Carries the outcome of one video submission. All fields except success default to an empty
 * string or zero.
 */
package com.calsatec.data

data class VideoSubmitResult(
    val success: Boolean,
    val taskId: String = "",
    val pollUrl: String = "",
    val videoUrl: String = "",
    val error: String = "",
    val endpoint: String = "",
    val responseShape: String = "",
    val httpCode: Int = 0,
    val failureCategory: String = ""
)
