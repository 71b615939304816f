/*
 * Turns the server's image model catalog into BuiltInImageModelConfig entries and stores them in
 * preferences. refresh fetches the "image" category through UnifiedModelCatalog and maps each
 * entry's pricing, option lists and flags into a config. It hands the finished list to
 * PreferencesManager only when the fetch succeeded, and returns the same Result to the caller, so
 * a failed fetch reaches it unchanged.
 */
package com.calsatec.data

import com.calsatec.model.BuiltInImageModelConfig

object RemoteImageModels {
    suspend fun refresh(preferences: PreferencesManager): Result<List<BuiltInImageModelConfig>> {
        val result = UnifiedModelCatalog.fetch(preferences, "image").map { models ->
            models.map { model ->
                val qualities = model.strings("qualities")
                val pricing = model.pricing
                // An absent resolutionCredits object gives an empty map rather than null.
                val resolutionCredits = pricing.optJSONObject("resolutionCredits")?.let { credits ->
                    buildMap {
                        for (key in credits.keys()) {
                            // Missing or non-numeric values read as NaN, and NaN, infinite and
                            // negative prices are dropped, so {"a": 3, "b": -1, "c": "x"} yields
                            // only a=3.0.
                            val value = credits.optDouble(key, Double.NaN)
                            if (!value.isInfinite() && !value.isNaN() && value >= 0.0) put(key, value)
                        }
                    }
                }.orEmpty()
                val exactOptions = (model.strings("resolutions", "sizes") + qualities)
                    .map { it.trim() }
                    .filter { it.equals("", true) || it.equals("", true) || it.equals("", true) }
                    .distinctBy { it.lowercase() }
                BuiltInImageModelConfig(
                    id = model.id,
                    displayName = model.displayName,
                    baseUrl = preferences.remoteContentUrl.trimEnd(*charArrayOf()),
                    apiKey = "",
                    billingModelKey = model.id,
                    modelName = model.displayName,
                    billingMode = pricing.optString("billingMode").ifBlank { "per_use" },
                    creditsPerUse = pricing.optDouble("baseCredits", pricing.optDouble("creditsPerUse", 0.0)),
                    resolutionCredits = resolutionCredits,
                    priceConfigured = pricing.has("baseCredits") || pricing.has("creditsPerUse") || resolutionCredits.isNotEmpty(),
                    resolutions = exactOptions.mapNotNull {
                        // Recognized option tokens become 1024, 2048 or 4096, and anything else is
                        // skipped.
                        when (it.lowercase()) {
                            "" -> 1024
                            "" -> 2048
                            "" -> 4096
                            else -> null
                        }
                    },
                    autoResolutionEnabled = model.strings("resolutions", "sizes")
                        .any { it.equals("auto", true) || it == "" },
                    qualities = qualities.map { it.lowercase() }
                        .filter { it in setOf("auto", "", "medium", "high") }
                        .distinct(),
                    aspectRatios = model.strings("aspectRatios", "ratios"),
                    sizes = model.strings("sizes"),
                    supportsReferenceImages = model.boolean("supportsReferenceImages"),
                    serverManaged = true,
                    performanceBadges = model.performanceBadges
                )
            }
        }
        result.onSuccess { preferences.applyRemoteImageModels(it) }
        return result
    }
}
