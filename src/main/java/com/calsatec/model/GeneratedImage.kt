/*
 * Record of one generated image: the id, remote url, prompt and timestamp are required, while the
 * local path, model, billing and reference-image fields default to empty values.
 */
package com.calsatec.model

data class GeneratedImage(
    val id: String,
    val url: String,
    val prompt: String,
    val timestamp: Long,
    val localPath: String? = null,
    val modelName: String = "",
    val displayModelName: String = "",
    val apiConfigId: String = "",
    val quality: String = "",
    val ratio: String = "",
    val chargedCredits: Double = 0.0,
    val billingStatus: String = "",
    val serverTaskId: String = "",
    val referenceImagePaths: List<String> = emptyList(),
    val resultName: String = "",
    val resultWarning: String = ""
)
