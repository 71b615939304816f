/*
 * Carries a discovery outcome: success, model names and details, pages, source, format, category
 * counts, unclassified entries, a partial marker and error text.
 */
package com.calsatec.data

import com.calsatec.model.DiscoveredModelInfo

/**
 * Every field but success defaults to empty or zero.
 */
data class ModelDiscoveryResult(
    val success: Boolean,
    val models: List<String> = emptyList(),
    val modelDetails: List<DiscoveredModelInfo> = emptyList(),
    val pages: Int = 0,
    val sourceUrl: String = "",
    val responseFormat: String = "",
    val categoryCounts: Map<String, Int> = emptyMap(),
    val unclassifiedCount: Int = 0,
    val unclassifiedModels: List<String> = emptyList(),
    val unclassifiedDetails: List<DiscoveredModelInfo> = emptyList(),
    val partial: Boolean = false,
    val error: String = ""
)
