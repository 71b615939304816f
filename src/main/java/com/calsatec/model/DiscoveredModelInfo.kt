/*
 * Describes one discovered model as read from JSON through Gson, including one endpoint string, a
 * list of endpoint entries, and descriptive tags.
 */
package com.calsatec.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor that Gson can use,
 * leaving absent JSON keys at these empty values.
 */
data class DiscoveredModelInfo(
    @SerializedName("name") val name: String = "",
    @SerializedName("displayName") val displayName: String = "",
    @SerializedName("type") val type: String = "",
    @SerializedName("apiFormat") val apiFormat: String = "",
    @SerializedName("apiEndpoint") val apiEndpoint: String = "",
    @SerializedName("apiEndpoints") val apiEndpoints: List<ModelApiEndpoint> = emptyList(),
    @SerializedName("description") val description: String = "",
    @SerializedName("inputHint") val inputHint: String = "",
    @SerializedName("tags") val tags: List<String> = emptyList()
)
