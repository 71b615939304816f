/*
 * Describes one attached media item; mimeType defaults to image/jpeg when not given.
 */
package com.calsatec.model

data class ChatMediaAttachment(
    val uri: String = "",
    val mimeType: String = "image/jpeg",
    val displayName: String = ""
)
