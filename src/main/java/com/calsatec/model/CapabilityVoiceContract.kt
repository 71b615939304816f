/*
 * Gson-mapped voice endpoint description: a path, an HTTP method that defaults to GET, a parameter
 * name that defaults to "model", and a list of CapabilityVoicePreset entries.
 */
package com.calsatec.model

import com.google.gson.annotations.SerializedName

data class CapabilityVoiceContract(
    @SerializedName("path")
    val path: String = "",
    @SerializedName("method")
    val method: String = "GET",
    @SerializedName("model_parameter")
    val modelParameter: String = "model",
    @SerializedName("presets")
    val presets: List<CapabilityVoicePreset> = emptyList(),
)
