/*
 * Describes a provider entry parsed by Gson from snake_case JSON, with its identity, URL patterns,
 * protocols, auth and models.
 */
package com.calsatec.model

import com.google.gson.annotations.SerializedName

/**
 * When the JSON has no auth key, auth becomes a CapabilityAuth built with no arguments.
 */
data class CapabilityProvider(
    @SerializedName("id")
    val id: String = "",
    @SerializedName("name")
    val name: String = "",
    @SerializedName("base_url_patterns")
    val baseUrlPatterns: List<String> = emptyList(),
    @SerializedName("protocols")
    val protocols: List<String> = emptyList(),
    @SerializedName("auth")
    val auth: CapabilityAuth = CapabilityAuth(),
    @SerializedName("models")
    val models: List<ModelCapability> = emptyList(),
)
