/*
 * Wraps a single image URL, one entry of an image-generation response.
 */
package com.calsatec.model

data class ImageData(val url: String)
