/*
 * Holds an image request body map with its size, aspect ratio and mode; quality may be null and
 * warnings default to an empty list.
 */
package com.calsatec.data

data class CompiledImageRequest(
    val body: Map<String, Any?>,
    val size: String,
    val aspectRatio: String,
    val quality: String?,
    val mode: String,
    val warnings: List<String> = emptyList()
)
