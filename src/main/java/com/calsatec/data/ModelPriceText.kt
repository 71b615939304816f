/*
 * Builds short display strings for a model's capabilities and prices, with one independent
 * function per model kind and no shared state. Each price function returns the same not-configured
 * text when it lacks usable pricing. All credit amounts and rates are formatted through
 * BillingDisplay.
 */
package com.calsatec.data

import com.calsatec.model.MotionApiConfig
import com.calsatec.model.VideoTokenPricing

fun videoModelCapabilityText(api: MotionApiConfig): String {
    val resolutions = api.builtInVideoResolutions.filter { it.isNotBlank() }.distinct()
    val durations = api.builtInVideoDurations.filter { it > 0 }.distinct().sorted()
    // Consecutive durations are shown as a range, anything else as a list
    val durationText = when {
        // With fewer than two durations there is no range to show, and an empty list yields an
        // empty string, which is dropped below. For example, [5,6,7,8] becomes "5-8秒", while
        // [5,10] falls through to "5秒/10秒".
        durations.size < 2 -> durations.joinToString("/") { "${it}秒" }
        durations.zipWithNext().all { (a, b) -> b == a + 1 } -> "${durations.first()}-${durations.last()}秒"
        else -> durations.joinToString("/") { "${it}秒" }
    }
    val referenceText = buildList {
        // Counts are clamped to 1..32, so a supported reference type with a count of 0 still shows
        // as 1.
        if (api.builtInVideoSupportsReferenceImages) add("${api.builtInVideoMaxReferenceImages.coerceIn(1, 32)}图")
        if (api.builtInVideoSupportsReferenceVideos) add("${api.builtInVideoMaxReferenceVideos.coerceIn(1, 32)}视")
        if (api.builtInVideoSupportsReferenceAudios) add("${api.builtInVideoMaxReferenceAudios.coerceIn(1, 32)}音")
    }.joinToString("-").takeIf { it.isNotEmpty() }
    // Lengths outside 1..9999, including 0, leave the prompt part out.
    val promptLengthText = api.builtInVideoMaxPromptLength
        .takeIf { it in 1..9999 }
        ?.let { "提示词:最多${it}字" }
    // Absent parts are dropped and the rest are joined by spaces, so a model with nothing to show
    // gives an empty string.
    return listOfNotNull(
        resolutions.takeIf { it.isNotEmpty() }?.let { "分辨率:${it.joinToString("/")}" },
        durationText.takeIf { it.isNotEmpty() }?.let { "时长:$it" },
        referenceText?.let { "参考:$it" },
        promptLengthText
    ).joinToString(" ")
}

fun imageModelPriceText(
    resolutions: List<Int>,
    billingMode: String,
    creditsPerUse: Double,
    configured: Boolean,
    resolutionCredits: Map<String, Double> = emptyMap()
): String {
    // Any billing mode other than per_use shows the not-configured text, even when configured is
    // true.
    if (!configured || billingMode != "per_use") return "价格未配置"
    if (resolutionCredits.isNotEmpty()) {
        // Keys are trimmed and lowercased, so " 2K " matches "2k". Only auto, 1k, 2k and 4k are
        // shown, in that fixed order. Unknown keys are ignored, and if none match, the fallback
        // text is returned.
        val byResolution = resolutionCredits.mapKeys { it.key.trim().lowercase() }
        return listOf("auto" to "自动", "1k" to "1K", "2k" to "2K", "4k" to "4K")
            .mapNotNull { (key, label) -> byResolution[key]?.let { "$label=${BillingDisplay.amount(it)}" } }
            .joinToString("  ")
            .ifBlank { "价格未配置" }
    }
    val credits = BillingDisplay.amount(creditsPerUse)
    val labels = mapOf(1024 to "1K", 2048 to "2K", 4096 to "4K")
    // Only 1024, 2048 and 4096 have labels, and every label gets the same per-use price. For
    // example, [1024, 3000] gives "1K=x" only.
    val activeLabels = resolutions.distinct().mapNotNull(labels::get)
    return if (activeLabels.isEmpty()) "$credits/次" else activeLabels.joinToString("  ") { "$it=$credits" }
}

fun videoModelPriceText(
    billingMode: String,
    creditsPerSecond: Double,
    creditsPerUse: Double,
    configured: Boolean,
    videoTokens: VideoTokenPricing? = null,
    resolutionCredits: Map<String, Double> = emptyMap()
): String {
    if (billingMode == "per_token") {
        // Rates arrive as strings. Unparseable or negative values are skipped rather than failing.
        val rates = videoTokens?.rates.orEmpty()
            .mapNotNull { it.creditsPer1m.toBigDecimalOrNull() }
            .filter { it.signum() >= 0 }
        if (rates.isEmpty()) return "按 Token 计费 · 费率待刷新"
        // rates is non-empty here, so a minimum and maximum exist.
        val minimum = rates.minOrNull()!!
        val maximum = rates.maxOrNull()!!
        val sourcePrefix = when (videoTokens?.settlementSource) {
            "xinbi_committed_charge" -> "Token 定价 · 金额比例结算"
            else -> "按 Token 计费"
        }
        // compareTo is used so that 1.0 and 1.00 count as equal. With BigDecimal equals they would
        // not, because the scale differs, and a single value would wrongly show as a range.
        val maximumText = if (minimum.compareTo(maximum) == 0) "" else "–${BillingDisplay.rate(maximum)}"
        return "$sourcePrefix\n${BillingDisplay.rate(minimum)}$maximumText / 1M Token"
    }
    // Per-resolution prices take precedence over the configured flag and are shown even when
    // configured is false. Entries keep their map order, and non-finite or negative values are
    // dropped.
    val displayResolutionCredits = resolutionCredits
        .filterValues { it.isFinite() && it >= 0.0 }
        .takeIf { it.isNotEmpty() }
    if (displayResolutionCredits != null) {
        val unit = if (billingMode == "per_second") "秒" else "次"
        return displayResolutionCredits.entries.joinToString("  ") { (key, value) ->
            "$key=${BillingDisplay.amount(value)}/$unit"
        }
    }
    if (!configured) return "价格未配置"
    // Every mode except per_second uses the per-use price.
    val credits = if (billingMode == "per_second") creditsPerSecond else creditsPerUse
    val unit = if (billingMode == "per_second") "秒" else "次"
    return "${BillingDisplay.amount(credits)}/$unit"
}

fun chatModelPriceText(
    input: Double,
    output: Double,
    cached: Double,
    reasoning: Double,
    configured: Boolean
): String {
    if (!configured) return "价格未配置"
    val unit = BillingDisplay.unit
    // The unit is appended once, after all four amounts.
    return "输入 ${BillingDisplay.amount(input, false)} · 输出 ${BillingDisplay.amount(output, false)} · 缓存 ${BillingDisplay.amount(cached, false)} · 思考 ${BillingDisplay.amount(reasoning, false)} $unit/1M Token"
}
