/*
 * Response body listing generated images, each carrying a URL.
 */
package com.calsatec.model

data class ImageGenResponse(val data: List<ImageData>)
