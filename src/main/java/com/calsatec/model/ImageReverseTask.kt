/*
 * Holds one image-reverse job as an immutable record: its input image or source URL, prompt,
 * status, result or error, and the token and credit figures.
 */
package com.calsatec.model

/**
 * Every property has a default, so a no-argument instance can be built; createdAt and updatedAt
 * each read the clock at construction, and copy() keeps both unless they are passed.
 */
data class ImageReverseTask(
    val id: String = "",
    val apiConfigId: String = "",
    val modelName: String = "",
    val imagePath: String = "",
    val mimeType: String = "image/jpeg",
    val sourceType: String = "image",
    val sourceUrl: String = "",
    val statusMessage: String = "",
    val userPrompt: String = "",
    val status: ImageReverseTaskStatus = ImageReverseTaskStatus.QUEUED,
    val result: String = "",
    val errorMessage: String = "",
    val inputTokens: Int = 0,
    val outputTokens: Int = 0,
    val chargedCredits: Double = 0.0,
    val balanceCredits: Double = 0.0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
