/*
 * Looks up a model's capability entry in a CapabilityManifest, either across every provider or
 * within the one provider chosen by base URL. Candidates are scored with matchScore, negative
 * scores are dropped, and the highest score wins; on a tie, maxByOrNull keeps the earlier one. The
 * "*" entry acts as a provider-level wildcard. It is skipped in the global search, but in the
 * provider search it yields an inferred copy named after the requested model.
 */
package com.calsatec.model

object ModelCapabilityResolver {
    /** 在所有 provider 的模型中按匹配分数查找最佳项（跳过通配项）。 */
    fun find(manifest: CapabilityManifest, modelName: String, category: String? = null): ModelCapability? {
        // A blank or null category disables the filter. Category comparison ignores case.
        return manifest.providers
            .asSequence()
            .flatMap { it.models.asSequence() }
            .filter { category.isNullOrBlank() || it.category.equals(category, ignoreCase = true) }
            .filter { it.id != UNKNOWN_MODEL_SENTINEL }
            .map { it to it.matchScore(modelName) }
            .filter { it.second >= 0 }
            .maxByOrNull { it.second }
            ?.first
    }

    /**
     * 先按 baseUrl 确定 provider，仅在其模型中查找；
     * 命中通配项时以请求的模型名生成推断能力。未匹配到 provider 时回退全局查找。
     */
    fun find(
        manifest: CapabilityManifest,
        baseUrl: String,
        modelName: String,
        category: String? = null,
    ): ModelCapability? {
        val provider = providerFor(manifest, baseUrl)
        // Unlike the global search, this one keeps the "*" entry as a candidate.
        val exact = provider?.models
            ?.asSequence()
            ?.filter { category.isNullOrBlank() || it.category.equals(category, ignoreCase = true) }
            ?.map { it to it.matchScore(modelName) }
            ?.filter { it.second >= 0 }
            ?.maxByOrNull { it.second }
            ?.first
        // Once a provider matches, the global search is never tried, even when that provider
        // yields no candidate and the result is null.
        return if (provider != null) {
            exact?.let {
                if (it.id == UNKNOWN_MODEL_SENTINEL) {
                    // The copy keeps the wildcard's other fields, such as category, and replaces
                    // only its identity and provenance.
                    it.copy(
                        id = modelName,
                        matchPatterns = listOf(modelName),
                        source = "inferred",
                        resolutionStrategy = "provider_default",
                    )
                } else {
                    it
                }
            }
        } else {
            find(manifest, modelName, category)
        }
    }

    /** 返回 baseUrl 包含其任一非空 baseUrlPattern 的第一个 provider。 */
    fun providerFor(manifest: CapabilityManifest, baseUrl: String): CapabilityProvider? {
        // " Host/V1/ " becomes "host/v1", so case and trailing slashes do not affect matching.
        val normalizedBaseUrl = baseUrl.trim().trimEnd('/').lowercase()
        return manifest.providers.firstOrNull { provider ->
            provider.baseUrlPatterns.any { pattern ->
                val normalizedPattern = pattern.trim().lowercase()
                // Blank patterns are skipped because every string contains "". The first matching
                // provider in manifest order wins.
                normalizedPattern.isNotBlank() && normalizedBaseUrl.contains(normalizedPattern)
            }
        }
    }

    private const val UNKNOWN_MODEL_SENTINEL = "*"
}
