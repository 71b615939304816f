/*
 * Describes what a model accepts: ratio and quality options with optional string-to-string value
 * maps, plus a quality parameter name.
 */
package com.calsatec.model

data class ModelCapabilities(
    val supportedRatios: List<String>,
    val supportedQualities: List<String>,
    val description: String,
    val provider: String,
    val ratioValues: Map<String, String> = emptyMap(),
    val qualityValues: Map<String, String> = emptyMap(),
    val qualityParameter: String = ""
)
