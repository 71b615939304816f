/*
 * Models a capability manifest that Gson fills from snake_case JSON, carrying header fields and a
 * list of providers.
 */
package com.calsatec.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so keys missing from the JSON keep these values.
 */
data class CapabilityManifest(
    @SerializedName("schema_version")
    val schemaVersion: Int = 1,
    @SerializedName("version")
    val version: Int = 1,
    @SerializedName("generated_at")
    val generatedAt: String = "",
    @SerializedName("sha256")
    val sha256: String = "",
    @SerializedName("providers")
    val providers: List<CapabilityProvider> = emptyList(),
)
