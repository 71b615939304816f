/*
 * Holds the settings for one image-generation model: how to reach and call its service, how each
 * use is billed, and which resolutions, qualities, aspect ratios and sizes it offers.
 */
package com.calsatec.model

/**
 * Every parameter has a default, so it can be built with only the fields that matter; resolutions
 * start as 1024, 2048 and 4096, while aspect ratios and sizes start empty.
 */
data class BuiltInImageModelConfig(
    val id: String = "",
    val displayName: String = "",
    val baseUrl: String = "",
    val apiKey: String = "",
    val protocol: String = "openai_standard",
    val apiFormat: String = "openai_images_json",
    val endpoint: String = "",
    val endpointCandidates: List<String> = emptyList(),
    val modelName: String = "",
    val enabled: Boolean = true,
    val billingModelKey: String = "default",
    val billingMode: String = "per_use",
    val creditsPerUse: Double = 0.0,
    val resolutionCredits: Map<String, Double> = emptyMap(),
    val priceConfigured: Boolean = false,
    val resolutions: List<Int> = listOf(1024, 2048, 4096),
    val autoResolutionEnabled: Boolean = false,
    val qualities: List<String> = listOf("auto", "low", "medium", "high"),
    val aspectRatios: List<String> = emptyList(),
    val sizes: List<String> = emptyList(),
    val supportsReferenceImages: Boolean = true,
    val serverManaged: Boolean = false,
    val performanceBadges: ModelPerformanceBadges? = null
)
