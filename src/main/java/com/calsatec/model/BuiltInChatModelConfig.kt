/*
 * Holds the settings of one built-in chat model as an immutable value: endpoint, key, protocol,
 * capabilities and credit prices per million tokens, with optional context-based price tiers kept
 * as BuiltInContextPriceTier entries.
 */
package com.calsatec.model

/**
 * Every parameter has a default, so on the JVM Kotlin also generates a no-argument constructor,
 * and copy() builds changed instances.
 */
data class BuiltInChatModelConfig(
    val id: String = "",
    val displayName: String = "",
    val baseUrl: String = "",
    val apiKey: String = "",
    val protocol: String = "huiyu_chat_relay",
    val modelName: String = "",
    val enabled: Boolean = true,
    val supportsVision: Boolean = false,
    val reasoningLevels: List<String> = listOf("auto"),
    val contextPriceTiers: List<BuiltInContextPriceTier> = emptyList(),
    val inputCreditsPerMillion: Double = 0.0,
    val outputCreditsPerMillion: Double = 0.0,
    val cachedCreditsPerMillion: Double = 0.0,
    val reasoningCreditsPerMillion: Double = 0.0,
    val priceConfigured: Boolean = false,
    val minimumCredits: Double = 1.0,
    val maximumCredits: Double = 0.0,
    val maxOutputTokens: Int = 16384,
    val billingModelKey: String = "",
    val inputModes: List<String> = emptyList(),
    val serverManaged: Boolean = false,
    val builtInProviderName: String = "",
    val builtInCacheWritePrice: Double = 0.0
)
