/*
 * Describes which attachments a capability accepts and how they are uploaded, with JSON keys
 * mapped by Gson.
 */
package com.calsatec.model

import com.google.gson.annotations.SerializedName

/**
 * Limits default to zero and strings to empty.
 */
data class CapabilityAttachmentContract(
    @SerializedName("supported_types") val supportedTypes: List<String> = emptyList(),
    @SerializedName("upload_mode") val uploadMode: String = "",
    @SerializedName("upload_path") val uploadPath: String = "",
    @SerializedName("max_count") val maxCount: Int = 0,
    @SerializedName("max_bytes") val maxBytes: Long = 0L,
    @SerializedName("field") val field: String = "",
)
