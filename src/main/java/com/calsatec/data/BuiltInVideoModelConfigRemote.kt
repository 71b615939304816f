/*
 * Holds one built-in video model's remote configuration as Gson reads it: identity and endpoint,
 * billing settings, accepted inputs, reference-asset limits, and display flags such as recommended
 * and highlight. Because every constructor parameter has a default, Kotlin generates a no-argument
 * constructor, so Gson fills in these defaults for keys absent from the JSON. The upstreamModelId
 * value is read from either the camelCase key or the snake_case upstream_model_id key.
 */
package com.calsatec.data

import com.google.gson.annotations.SerializedName
import com.calsatec.model.ModelPerformanceBadges
import com.calsatec.model.VideoTokenPricing

/**
 * Absent keys give an enabled, visible model billed "per_second" at zero credits, with
 * priceConfigured false, no reference assets allowed, and a 10000-character prompt limit.
 */
data class BuiltInVideoModelConfigRemote(
    val id: String = "",
    val displayName: String = "",
    val baseUrl: String = "",
    val protocol: String = "",
    val modelName: String = "",
    val provider: String = "",
    @SerializedName(value = "upstreamModelId", alternate = ["upstream_model_id"])
    val upstreamModelId: String = "",
    val enabled: Boolean = true,
    val showInApp: Boolean = true,
    val billingModelKey: String = "",
    val billingMode: String = "per_second",
    val creditsPerSecond: Double = 0.0,
    val creditsPerUse: Double = 0.0,
    val resolutionCredits: Map<String, Double> = emptyMap(),
    val priceConfigured: Boolean = false,
    val videoTokens: VideoTokenPricing? = null,
    val prices: List<RemoteVideoPrice> = emptyList(),
    val inputModes: List<String> = emptyList(),
    val ratios: List<String> = emptyList(),
    val resolutions: List<String> = emptyList(),
    val durationsSeconds: List<Int> = emptyList(),
    val supportsPromptOptimization: Boolean = false,
    val supportsReferenceImages: Boolean = false,
    val supportsReferenceVideos: Boolean = false,
    val supportsReferenceAudios: Boolean = false,
    val maxReferenceImages: Int = 0,
    val maxReferenceVideos: Int = 0,
    val maxReferenceAudios: Int = 0,
    val maxReferenceAssets: Int = 0,
    val maxPromptLength: Int = 10000,
    val capabilities: BuiltInVideoCapabilitiesRemote? = null,
    val performanceBadges: ModelPerformanceBadges? = null,
    val promptOptimization: Boolean = false,
    val recommended: Boolean = false,
    val highlight: String = ""
)
