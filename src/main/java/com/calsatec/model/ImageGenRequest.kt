/*
 * Request body for image generation; response_format defaults to "url".
 */
package com.calsatec.model

data class ImageGenRequest(val model: String, val prompt: String, val size: String, val response_format: String = "url")
