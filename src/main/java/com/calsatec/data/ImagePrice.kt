package com.calsatec.data

/** Per-resolution pricing for an image model, in credits. */
data class ImagePrice(
    val modelKey: String,
    val resolution: Int,
    val creditsPerImage: Double,
)
