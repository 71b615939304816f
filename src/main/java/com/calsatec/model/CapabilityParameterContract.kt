/*
 * Holds one parameter contract that Gson reads from snake_case JSON: the field name, type,
 * required flag, default value, a values list, labels and numeric bounds.
 */
package com.calsatec.model

import com.google.gson.annotations.SerializedName

/**
 * Omitted keys take these defaults, with type falling back to "string"; minimum and maximum stay
 * null when absent.
 */
data class CapabilityParameterContract(
    @SerializedName("field")
    val field: String = "",
    @SerializedName("type")
    val type: String = "string",
    @SerializedName("required")
    val required: Boolean = false,
    @SerializedName("default_value")
    val defaultValue: String = "",
    @SerializedName("values")
    val values: List<String> = emptyList(),
    @SerializedName("labels")
    val labels: Map<String, String> = emptyMap(),
    @SerializedName("minimum")
    val minimum: Double? = null,
    @SerializedName("maximum")
    val maximum: Double? = null,
)
