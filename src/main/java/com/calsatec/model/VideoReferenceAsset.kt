/*
 * Immutable record of one media file, found by its local path.
 */
package com.calsatec.model

/**
 * With no arguments it describes a JPEG image in the reference role.
 */
data class VideoReferenceAsset(
    val id: String = "",
    val name: String = "",
    val role: String = "reference",
    val localPath: String = "",
    val mimeType: String = "image/jpeg",
    val generationPrompt: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
