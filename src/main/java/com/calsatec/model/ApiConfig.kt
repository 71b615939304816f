/*
 * Holds one API endpoint's configuration, read from and written to JSON by Gson under the keys
 * named in each SerializedName. It covers connection details, model lists and the built-in pricing
 * and capability settings. Fields marked Transient are JVM-transient, so Gson skips them; they
 * carry per-request image settings only in memory. Two helpers turn the raw strings into
 * decisions: one classifies server-managed chat APIs, and one maps the stored protocol string to
 * an ApiProtocol value.
 */
package com.calsatec.model

import com.google.gson.annotations.SerializedName
import com.calsatec.data.ApiProtocol

/**
 * Every constructor parameter has a default, so a config can be built with only the fields a
 * caller knows. Note that protocol and apiProtocol are separate strings: isServerManagedChatApi
 * reads protocol, while getApiProtocol reads apiProtocol.
 */
data class ApiConfig(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("baseUrl") val baseUrl: String = "",
    @SerializedName("apiKey") val apiKey: String = "",
    @SerializedName("protocol") val protocol: String = "chat",
    @SerializedName("type") val type: String = "chat",
    @SerializedName("modelList") val modelList: List<String> = emptyList(),
    @SerializedName("selectedModel") val selectedModel: String = "",
    // The raw string getter gets its own JVM name so getApiProtocol() can return the parsed protocol
    @get:JvmName("getApiProtocol_2")
    @SerializedName("apiProtocol") val apiProtocol: String = "openai_standard",
    @SerializedName("availableModels") val availableModels: List<String> = emptyList(),
    @SerializedName("modelDetails") val modelDetails: List<DiscoveredModelInfo> = emptyList(),
    @SerializedName("billingModelKey") val billingModelKey: String = "",
    @SerializedName("builtInBillingMode") val builtInBillingMode: String = "",
    @SerializedName("builtInCreditsPerUse") val builtInCreditsPerUse: Double = 0.0,
    @SerializedName("builtInResolutionCredits") val builtInResolutionCredits: Map<String, Double> = emptyMap(),
    @SerializedName("builtInPriceConfigured") val builtInPriceConfigured: Boolean = false,
    val performanceBadges: ModelPerformanceBadges? = null,
    @SerializedName("builtInResolutions") val builtInResolutions: List<Int> = emptyList(),
    @SerializedName("builtInAutoResolutionEnabled") val builtInAutoResolutionEnabled: Boolean = false,
    @SerializedName("builtInQualities") val builtInQualities: List<String> = emptyList(),
    @SerializedName("builtInAspectRatios") val builtInAspectRatios: List<String> = emptyList(),
    @SerializedName("builtInSizes") val builtInSizes: List<String> = emptyList(),
    @SerializedName("builtInSupportsReferenceImages") val builtInSupportsReferenceImages: Boolean = true,
    @SerializedName("builtInSupportsVision") val builtInSupportsVision: Boolean = false,
    @SerializedName("builtInInputModes") val builtInInputModes: List<String> = emptyList(),
    @SerializedName("builtInMaxAttachments") val builtInMaxAttachments: Int = 8,
    @SerializedName("builtInReasoningLevels") val builtInReasoningLevels: List<String> = emptyList(),
    @SerializedName("builtInInputCreditsPerMillion") val builtInInputCreditsPerMillion: Double = 0.0,
    @SerializedName("builtInContextTiers") val builtInContextTiers: List<BuiltInContextPriceTier> = emptyList(),
    @SerializedName("builtInOutputCreditsPerMillion") val builtInOutputCreditsPerMillion: Double = 0.0,
    @SerializedName("builtInCachedCreditsPerMillion") val builtInCachedCreditsPerMillion: Double = 0.0,
    @SerializedName("builtInReasoningCreditsPerMillion") val builtInReasoningCreditsPerMillion: Double = 0.0,
    @SerializedName("builtInMinimumCredits") val builtInMinimumCredits: Double = 0.0,
    @SerializedName("builtInMaximumCredits") val builtInMaximumCredits: Double = 0.0,
    @SerializedName("builtInMaxOutputTokens") val builtInMaxOutputTokens: Int = 0,
    @SerializedName("serverManaged") val serverManaged: Boolean = false,
    @Transient val runtimeImageProfile: ImageModelParameterProfile? = null,
    @Transient val runtimeImageCount: Int = 1,
    @Transient val runtimeImageResolution: Int = 1024,
    @Transient val runtimeBillingModelKey: String = ""
) {
    // True only when type is chat, ignoring case, and at least one server-managed marker holds.
    // The markers are the serverManaged flag, an id or billingModelKey starting with builtin-chat,
    // or protocol equal to huiyu_chat_relay. For example, type "Chat" with id "builtin-chat-pro"
    // gives true, but type "image" with serverManaged true gives false.
    fun isServerManagedChatApi(): Boolean {
        return type.equals("chat", ignoreCase = true) && (
            serverManaged ||
                id.startsWith("builtin-chat", ignoreCase = true) ||
                billingModelKey.startsWith("builtin-chat", ignoreCase = true) ||
                protocol.equals("huiyu_chat_relay", ignoreCase = true)
            )
    }

    // Parses the stored apiProtocol string into the enum and never fails. Any unknown or empty
    // value falls back to OPENAI_STANDARD, the same result as the stored default.
    fun getApiProtocol(): ApiProtocol {
        // Lowercasing first lets mixed-case values match. For example, "Doubao" becomes "doubao"
        // and maps to DOUBAO_ARK, and "SD" maps to STABLE_DIFFUSION.
        return when (apiProtocol.lowercase()) {
            "openai", "openai_standard" -> ApiProtocol.OPENAI_STANDARD
            "ark", "doubao", "doubao_ark" -> ApiProtocol.DOUBAO_ARK
            "sd", "stable_diffusion" -> ApiProtocol.STABLE_DIFFUSION
            "custom" -> ApiProtocol.CUSTOM
            else -> ApiProtocol.OPENAI_STANDARD
        }
    }
}
