/*
 * Builds the app's video model list from the remote unified catalog and stores it in preferences.
 * refresh runs on the IO dispatcher and reads the content base URL from PreferencesManager. It
 * fetches the "video" rows from UnifiedModelCatalog and maps each row into a
 * BuiltInVideoModelConfigRemote. Each row's pricing object supplies the billing mode, per-second,
 * per-use, per-resolution and token rates, and the other row fields supply capabilities and
 * limits. The finished list goes to applyRemoteVideoModels in a single call.
 */
package com.calsatec.data

import com.google.gson.Gson
import com.calsatec.model.VideoTokenPricing
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

object RemoteVideoModels {
    private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
    /**
     * Decodes the videoTokens pricing object into VideoTokenPricing.
     */
    private val gson = Gson()

    /**
     * Returns early without touching preferences when no base URL is configured or the catalog
     * fetch yields no value.
     */
    suspend fun refresh(preferences: PreferencesManager) = withContext(Dispatchers.IO) {
        // Surrounding spaces and trailing slashes are removed, so " host/api/ " becomes
        // "host/api". Every config built below shares this value.
        val base = preferences.remoteContentUrl.trim().trimEnd('/')
        if (base.isBlank()) return@withContext
        // The "video" argument selects the catalog kind. A failed fetch ends the refresh here
        // rather than storing an empty list.
        val unified = UnifiedModelCatalog.fetch(preferences, "video").getOrNull() ?: return@withContext
        // Durations are read under both key spellings. Non-integer entries are dropped, duplicates
        // removed and the rest sorted, so ["10","5","x","5"] gives [5, 10].
        val configs = unified.map { row ->
            val durations = row.strings("durationsSeconds", "durations_seconds")
                .mapNotNull { it.toIntOrNull() }
                .distinct()
                .sorted()
            // A missing or blank billingMode falls back to "per_use".
            val billingMode = row.pricing.optString("billingMode").ifBlank { "per_use" }
            // Only finite, non-negative numbers are kept. For example
            // {"720p":2,"1080p":-1,"4k":"x"} yields {"720p"=2.0}. A missing resolutionCredits
            // object yields an empty map.
            val resolutionPrices = row.pricing.optJSONObject("resolutionCredits")?.let { credits ->
                buildMap {
                    val keys = credits.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // The NaN fallback marks missing or non-numeric values so the check below
                        // drops them.
                        val value = credits.optDouble(key, Double.NaN)
                        if (!value.isNaN() && !value.isInfinite() && value >= 0.0) put(key, value)
                    }
                }
            }.orEmpty()
            // The JSON object is re-serialized to a string so Gson can bind it. The result is null
            // when the row has no videoTokens object.
            val tokenBilling = row.pricing.optJSONObject("videoTokens")?.let { gson.fromJson(it.toString(), VideoTokenPricing::class.java) }
            // Row id doubles as upstream model id and billing key. Missing per-second and base
            // credits read as 0.0. For per_token, rates of "abc" and "-1" leave priceConfigured
            // false, while a rate of "0" makes it true. For other modes, any resolution price or
            // either credit key counts, even when its value is zero. A missing or non-positive
            // maxPromptLength becomes 10_000.
            BuiltInVideoModelConfigRemote(
                id = row.id,
                displayName = row.displayName,
                baseUrl = base,
                protocol = "",
                modelName = row.displayName,
                provider = "huiyu_unified",
                upstreamModelId = row.id,
                enabled = true,
                showInApp = true,
                billingModelKey = row.id,
                billingMode = billingMode,
                creditsPerSecond = row.pricing.optDouble("creditsPerSecond", 0.0),
                creditsPerUse = row.pricing.optDouble("baseCredits", 0.0),
                resolutionCredits = resolutionPrices,
                // Token billing needs at least one valid non-negative rate; other modes need some price field.
                priceConfigured = if (billingMode == "per_token") tokenBilling?.rates?.any { rate ->
                    rate.creditsPer1m.toBigDecimalOrNull()?.let { value -> value.signum() >= 0 } == true
                } == true else resolutionPrices.isNotEmpty() || row.pricing.has("baseCredits") || row.pricing.has("creditsPerSecond"),
                videoTokens = tokenBilling,
                inputModes = row.strings("inputModes", "input_modes"),
                ratios = row.strings("aspectRatios", "ratios"),
                resolutions = row.strings("resolutions"),
                durationsSeconds = durations,
                supportsPromptOptimization = row.boolean("supportsPromptOptimization"),
                supportsReferenceImages = row.boolean("supportsReferenceImages"),
                supportsReferenceVideos = row.boolean("supportsReferenceVideos"),
                supportsReferenceAudios = row.boolean("supportsReferenceAudios"),
                maxReferenceImages = row.int("maxReferenceImages"),
                maxReferenceVideos = row.int("maxReferenceVideos"),
                maxReferenceAudios = row.int("maxReferenceAudios"),
                maxReferenceAssets = row.int("maxReferenceAssets"),
                maxPromptLength = row.int("maxPromptLength").takeIf { it > 0 } ?: 10_000,
                performanceBadges = row.performanceBadges,
            )
        }
        // Runs only after every row has mapped, so an exception during mapping leaves the stored
        // models unchanged.
        preferences.applyRemoteVideoModels(configs)
    }

    // Trims the fields, merges capability overrides into the top-level values and
    // prefers the price entry whose resolution the model supports.
    private fun normalized(config: BuiltInVideoModelConfigRemote): BuiltInVideoModelConfigRemote {
        val capabilities = config.capabilities
        val priceOption = config.prices.firstOrNull { price -> config.resolutions.any { it.equals(price.resolution, ignoreCase = true) } }
            ?: config.prices.firstOrNull()
        val remoteModel = config.modelName.trim().ifBlank { config.upstreamModelId.trim() }
        val protocol = when (config.provider.trim().lowercase()) {
            "hongniao", "hongniao_openapi", "redbird" -> "hongniao_openapi"
            else -> config.protocol.trim().ifBlank { "minimax_h3" }
        }
        return config.copy(
            id = config.id.trim(),
            displayName = config.displayName.trim().ifBlank { remoteModel.ifBlank { config.id.trim() } },
            baseUrl = config.baseUrl.trim().trimEnd('/'),
            protocol = protocol,
            modelName = remoteModel,
            provider = config.provider.trim(),
            upstreamModelId = config.upstreamModelId.trim(),
            billingMode = priceOption?.billingMode?.takeIf { it.isNotBlank() } ?: config.billingMode,
            creditsPerSecond = priceOption?.creditsPerSecond ?: config.creditsPerSecond,
            creditsPerUse = priceOption?.creditsPerUse ?: config.creditsPerUse,
            inputModes = (config.inputModes + capabilities?.inputModes.orEmpty()).map { it.trim() }.filter { it.isNotBlank() }.distinct(),
            ratios = (config.ratios + capabilities?.ratios.orEmpty()).map { it.trim() }.filter { it.isNotBlank() }.distinct(),
            resolutions = (config.resolutions + capabilities?.resolutions.orEmpty()).map { it.trim() }.filter { it.isNotBlank() }.distinct(),
            durationsSeconds = (config.durationsSeconds + capabilities?.durationsSeconds.orEmpty()).distinct().sorted(),
            supportsPromptOptimization = capabilities?.supportsPromptOptimization ?: config.supportsPromptOptimization,
            supportsReferenceImages = capabilities?.supportsReferenceImages ?: config.supportsReferenceImages,
            supportsReferenceVideos = capabilities?.supportsReferenceVideos ?: config.supportsReferenceVideos,
            supportsReferenceAudios = capabilities?.supportsReferenceAudios ?: config.supportsReferenceAudios,
            maxReferenceImages = capabilities?.maxReferenceImages ?: config.maxReferenceImages,
            maxReferenceVideos = capabilities?.maxReferenceVideos ?: config.maxReferenceVideos,
            maxReferenceAudios = capabilities?.maxReferenceAudios ?: config.maxReferenceAudios,
            maxReferenceAssets = capabilities?.maxReferenceAssets ?: config.maxReferenceAssets,
            maxPromptLength = capabilities?.maxPromptLength ?: config.maxPromptLength,
        )
    }
}
