/*
 * Describes one model's capabilities (modes, ratios, pricing, request and response contracts) as a
 * record read from JSON by Gson field names, with defaults for keys left out. matchScore ranks how
 * well a given model name fits this record, and matches turns that rank into yes or no, so callers
 * can choose the highest-scoring record among several.
 */
package com.calsatec.model

import com.google.gson.annotations.SerializedName

data class ModelCapability(
    @SerializedName("id") val id: String = "",
    @SerializedName("aliases") val aliases: List<String> = emptyList(),
    @SerializedName("category") val category: String = "video",
    @SerializedName("api_version") val apiVersion: String = "",
    @SerializedName("protocol_family") val protocolFamily: String = "",
    @SerializedName("input_modes") val inputModes: List<String> = listOf("text"),
    @SerializedName("output_modes") val outputModes: List<String> = emptyList(),
    @SerializedName("features") val features: List<String> = emptyList(),
    @SerializedName("ratios") val ratios: List<String> = emptyList(),
    @SerializedName("resolutions") val resolutions: List<String> = emptyList(),
    @SerializedName("qualities") val qualities: List<String> = emptyList(),
    @SerializedName("durations_seconds") val durationsSeconds: List<Int> = emptyList(),
    @SerializedName("max_reference_images") val maxReferenceImages: Int = 0,
    @SerializedName("native_audio") val nativeAudio: Boolean = false,
    @SerializedName("audio_modes") val audioModes: List<String> = emptyList(),
    @SerializedName("billing_unit") val billingUnit: String? = null,
    @SerializedName("price_per_second") val pricePerSecond: Double? = null,
    @SerializedName("price_per_generation") val pricePerGeneration: Double? = null,
    @SerializedName("currency") val currency: String? = null,
    @SerializedName("endpoint") val endpoint: CapabilityEndpoint = CapabilityEndpoint(),
    @SerializedName("request") val request: CapabilityRequestContract = CapabilityRequestContract(),
    @SerializedName("response") val response: CapabilityResponseContract = CapabilityResponseContract(),
    @SerializedName("attachments") val attachments: CapabilityAttachmentContract = CapabilityAttachmentContract(),
    @SerializedName("voices") val voices: CapabilityVoiceContract = CapabilityVoiceContract(),
    @SerializedName("parameters") val parameters: Map<String, CapabilityParameterContract> = emptyMap(),
    @SerializedName("constraints") val constraints: List<CapabilityConstraintRule> = emptyList(),
    @SerializedName("status") val status: String = "unknown",
    @SerializedName("confidence") val confidence: String = "unknown",
    @SerializedName("source") val source: String = "builtin",
    @SerializedName("notes") val notes: String = "",
    @SerializedName("match_patterns") val matchPatterns: List<String> = emptyList(),
    @SerializedName("resolution_strategy") val resolutionStrategy: String = "",
) {
    // Tiers keep every exact hit above every substring hit: an exact id beats an exact alias, and
    // both beat containment, where the longest contained id or alias wins; -1 means no fit.
    fun matchScore(modelName: String): Int {
        // Trimming and lowercasing make " VEO-3 " and "veo-3" compare equal.
        val name = modelName.trim().lowercase()
        // A wildcard record scores 0, so it still matches but loses to any positive score.
        if (id == "*") return 0
        // For id "veo-3", the name "veo-3" scores 5 + 10000 = 10005.
        if (name == id.lowercase()) return id.length + 10_000
        aliases.firstOrNull { it.lowercase() == name }?.let { return it.length + 9_000 }
        // Blank entries are dropped so they cannot match every name; for id "veo-3", the name
        // "veo-3-fast" scores 5.
        return listOf(id)
            .plus(aliases)
            .map { it.lowercase() }
            .filter { it.isNotBlank() && name.contains(it) }
            .maxOfOrNull { it.length } ?: -1
    }

    // A score of zero counts as a match, so the wildcard record always matches.
    fun matches(modelName: String): Boolean = matchScore(modelName) >= 0
}
