/*
 * Describes a model API endpoint; Gson reads the JSON keys endpoint, format and note, each
 * defaulting to empty.
 */
package com.calsatec.model

import com.google.gson.annotations.SerializedName

data class ModelApiEndpoint(
    @SerializedName("endpoint")
    val endpoint: String = "",
    @SerializedName("format")
    val format: String = "",
    @SerializedName("note")
    val note: String = ""
)
