package com.calsatec.data

/** User-facing image request inputs. */
data class ImageRequestInput(
    val model: String,
    val prompt: String,
    val quality: String,
    val resolution: String,
    val aspectRatio: String,
    val negativePrompt: String = "",
    val referenceImages: List<String> = emptyList(),
    val imageCount: Int = 1,
)
