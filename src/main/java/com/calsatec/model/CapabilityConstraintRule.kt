/*
 * Holds one JSON-mapped rule: a when map, allowed value lists, required and forbidden field names,
 * and a message.
 */
package com.calsatec.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor and missing JSON
 * keys leave empty values.
 */
data class CapabilityConstraintRule(
    @SerializedName("when") val whenValues: Map<String, String> = emptyMap(),
    @SerializedName("allow") val allowedValues: Map<String, List<String>> = emptyMap(),
    @SerializedName("require") val requiredFields: List<String> = emptyList(),
    @SerializedName("forbid") val forbiddenFields: List<String> = emptyList(),
    @SerializedName("message") val message: String = ""
)
