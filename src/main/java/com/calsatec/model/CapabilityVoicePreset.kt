/*
 * Holds one voice preset mapped from snake_case JSON keys by Gson annotations; every field
 * defaults to an empty string.
 */
package com.calsatec.model

import com.google.gson.annotations.SerializedName

data class CapabilityVoicePreset(
    @SerializedName("voice_id") val voiceId: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("gender") val gender: String = "",
    @SerializedName("style_description") val styleDescription: String = "",
    @SerializedName("preview_url") val previewUrl: String = "",
)
