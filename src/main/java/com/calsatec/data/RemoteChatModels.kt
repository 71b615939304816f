/*
 * Fetches the chat entries of the unified model catalog and turns each one into a
 * BuiltInChatModelConfig that points at the remote content URL, with pricing, context tiers,
 * reasoning levels and input modes read from the entry's JSON. On success the converted list is
 * handed to preferences before the same Result is returned, so callers and stored preferences get
 * identical models.
 */
package com.calsatec.data

import com.calsatec.model.BuiltInChatModelConfig
import com.calsatec.model.BuiltInContextPriceTier

object RemoteChatModels {
    suspend fun refresh(preferences: PreferencesManager): Result<List<BuiltInChatModelConfig>> {
        // A failed fetch skips the mapping and comes back as the failure result.
        val result = UnifiedModelCatalog.fetch(preferences, "chat").map { models ->
            models.map { dto ->
                val pricing = dto.pricing
                // Vision-capable models always accept images, whatever case the catalog uses.
                val inputModes = dto.strings("inputModes").toMutableList().apply {
                    if (dto.boolean("supportsVision") && none { it.equals("image", ignoreCase = true) }) add("image")
                }.distinct()
                // Reasoning levels are lowercased, filtered to the five known values and
                // deduplicated, falling back to "auto"; for example ["High", "HIGH", "max"]
                // becomes ["high"]. Pricing counts as configured only when billingMode is
                // "per_token" and at least one per-million rate key is present, even if its value
                // is zero. A tier with a JSON null upToTokens gets a null bound, and array items
                // that are not objects are dropped.
                BuiltInChatModelConfig(
                    id = dto.id,
                    modelName = dto.displayName,
                    baseUrl = preferences.remoteContentUrl.trimEnd('/'),
                    builtInProviderName = "huiyu_unified",
                    displayName = dto.displayName,
                    supportsVision = dto.boolean("supportsVision"),
                    reasoningLevels = dto.strings("reasoningLevels").map { it.lowercase() }.filter { it in setOf("auto", "low", "medium", "high", "xhigh") }.distinct().ifEmpty { listOf("auto") },
                    inputCreditsPerMillion = pricing.optDouble("creditsPer1mInput", 0.0),
                    outputCreditsPerMillion = pricing.optDouble("creditsPer1mOutput", 0.0),
                    cachedCreditsPerMillion = pricing.optDouble("creditsPer1mCacheRead", 0.0),
                    builtInCacheWritePrice = pricing.optDouble("creditsPer1mCacheWrite", 0.0),
                    contextPriceTiers = pricing.optJSONArray("contextTiers")?.let { array ->
                        (0 until array.length()).mapNotNull { index ->
                            array.optJSONObject(index)?.let { tier ->
                                BuiltInContextPriceTier(
                                    upToTokens = if (tier.isNull("upToTokens")) null else tier.optLong("upToTokens"),
                                    input = tier.optDouble("creditsPer1mInput", 0.0),
                                    output = tier.optDouble("creditsPer1mOutput", 0.0),
                                    cacheWrite = tier.optDouble("creditsPer1mCacheWrite", 0.0),
                                    cacheRead = tier.optDouble("creditsPer1mCacheRead", 0.0)
                                )
                            }
                        }
                    }.orEmpty(),
                    priceConfigured = pricing.optString("billingMode") == "per_token" && listOf("creditsPer1mInput", "creditsPer1mOutput", "creditsPer1mCacheRead", "creditsPer1mCacheWrite").any { pricing.has(it) },
                    minimumCredits = pricing.optDouble("minimumCredits", 0.0),
                    maximumCredits = pricing.optDouble("maximumCredits", 0.0),
                    maxOutputTokens = dto.capabilities.optInt("maxOutputTokens", 0),
                    billingModelKey = dto.id,
                    inputModes = inputModes,
                    serverManaged = true
                )
            }
        }
        // Preferences change only on success, and the Result is returned unchanged either way.
        result.onSuccess(preferences::applyRemoteChatModels)
        return result
    }
}
