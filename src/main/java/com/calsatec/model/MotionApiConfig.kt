/*
 * Holds one immutable configuration for a motion-video generation provider: connection details
 * (base URL, API key, provider, selected and offered models), built-in credit pricing, the video
 * ratios, resolutions, durations and input modes it offers, reference-media and prompt limits, and
 * optional token pricing and performance badges. As a data class with only val fields, it can be
 * changed only by making a modified copy.
 */
package com.calsatec.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor; Gson uses it, and keys
 * absent from the JSON keep these defaults instead of becoming null. The SerializedName
 * annotations fix those JSON keys to the property names exactly as written.
 */
data class MotionApiConfig(
    val id: String = "",
    val name: String = "",
    val baseUrl: String = "",
    val apiKey: String = "",
    val provider: String = "kling",
    val selectedModel: String = "",
    val availableModels: List<String> = emptyList(),
    val billingModelKey: String = "",
    @SerializedName("builtInBillingMode")
    val builtInBillingMode: String = "per_second",
    @SerializedName("builtInCreditsPerSecond")
    val builtInCreditsPerSecond: Double = 0.0,
    val builtInResolutionCredits: Map<String, Double> = emptyMap(),
    @SerializedName("builtInCreditsPerUse")
    val builtInCreditsPerUse: Double = 0.0,
    @SerializedName("builtInPriceConfigured")
    val builtInPriceConfigured: Boolean = false,
    val builtInVideoRatios: List<String> = emptyList(),
    val builtInVideoResolutions: List<String> = emptyList(),
    val builtInVideoDurations: List<Int> = emptyList(),
    val builtInVideoInputModes: List<String> = emptyList(),
    val builtInVideoPromptOptimization: Boolean = false,
    val builtInVideoSupportsReferenceImages: Boolean = true,
    val builtInVideoSupportsReferenceVideos: Boolean = true,
    val builtInVideoSupportsReferenceAudios: Boolean = true,
    val builtInVideoMaxReferenceImages: Int = 9,
    val builtInVideoMaxReferenceVideos: Int = 3,
    val builtInVideoMaxReferenceAudios: Int = 3,
    val builtInVideoMaxReferenceAssets: Int = 0,
    val builtInVideoMaxPromptLength: Int = 10000,
    val serverManaged: Boolean = false,
    val builtInVideoTokens: VideoTokenPricing? = null,
    val performanceBadges: ModelPerformanceBadges? = null,
)
