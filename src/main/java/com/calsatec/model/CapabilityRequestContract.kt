/*
 * Gson-mapped description of an outgoing HTTP request: its method, path and content type, plus
 * string maps and lists keyed by field name, and a body wrapper name, each read from the
 * snake_case JSON key in its annotation.
 */
package com.calsatec.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor, and JSON lacking
 * a key keeps the value here, such as method POST.
 */
data class CapabilityRequestContract(
    @SerializedName("method")
    val method: String = "POST",
    @SerializedName("path")
    val path: String = "",
    @SerializedName("content_type")
    val contentType: String = "application/json",
    @SerializedName("field_map")
    val fieldMap: Map<String, String> = emptyMap(),
    @SerializedName("value_map")
    val valueMap: Map<String, Map<String, String>> = emptyMap(),
    @SerializedName("value_types")
    val valueTypes: Map<String, String> = emptyMap(),
    @SerializedName("default_values")
    val defaultValues: Map<String, String> = emptyMap(),
    @SerializedName("required_fields")
    val requiredFields: List<String> = emptyList(),
    @SerializedName("omit_fields")
    val omitFields: List<String> = emptyList(),
    @SerializedName("body_wrapper")
    val bodyWrapper: String = "",
)
