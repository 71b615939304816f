/*
 * Holds one image model's selectable ratios, resolutions and qualities, plus request field names,
 * and turns the labels a user picked into request values. Each lookup matches a ParameterChoice by
 * exact label and falls back to the label itself, lowercased for resolution and quality.
 * generationSizeFor chains these lookups: first the sizeMatrix entry, then the resolution value,
 * then a 1K/2K/4K quality value, then a tier read from the label text, and finally "auto".
 */
package com.calsatec.model

import java.util.Locale

data class ImageModelParameterProfile(
    val modelName: String = "",
    val endpoint: String = "",
    val apiFormat: String = "",
    val ratios: List<ParameterChoice> = emptyList(),
    val resolutions: List<ParameterChoice> = emptyList(),
    val qualities: List<ParameterChoice> = emptyList(),
    val sizeMatrix: Map<String, String> = emptyMap(),
    val requestFields: List<String> = emptyList(),
    val supportsReferenceImages: Boolean = false,
    val source: String = "",
    // Request field names and extra parameters that OpenAIProtocol's profiled requests read.
    val promptField: String = "",
    val modelField: String = "",
    val sizeField: String = "",
    val qualityField: String = "",
    val referenceField: String = "",
    val customParamsText: String = "",
    val parameters: List<ImageModelParameter> = emptyList()
) {
    /**
     * The key puts resolution before ratio, so "2K" and "16:9" give "2K|16:9". A missing key
     * yields "", which generationSizeFor treats as no match. The resolution label "自动" returns
     * "auto" before the matrix is read.
     */
    fun sizeFor(ratioLabel: String, resolutionLabel: String): String {
        if (resolutionLabel == "自动") return "auto"
        return sizeMatrix["$resolutionLabel|$ratioLabel"].orEmpty()
    }

    fun ratioValue(label: String): String =
        ratios.firstOrNull { it.label == label }?.value ?: label

    fun resolutionValue(label: String): String =
        resolutions.firstOrNull { it.label == label }?.value ?: label.lowercase(Locale.ROOT)

    fun qualityValue(label: String): String =
        qualities.firstOrNull { it.label == label }?.value ?: label.lowercase(Locale.ROOT)

    /**
     * With the gpt-image-2 profile, "16:9" and "2K" return "2560x1440" at once. With resolution
     * "自动", no step matches and the result is "auto". With a Gemini profile, the matrix and
     * resolutions are empty, so the quality "高清 2K" supplies "2K".
     */
    fun generationSizeFor(ratioLabel: String, resolutionLabel: String, qualityLabel: String): String {
        val exactSize = sizeFor(ratioLabel, resolutionLabel)
        if (exactSize.isNotBlank() && exactSize != "auto") return exactSize

        val resolutionValue = resolutions.firstOrNull { it.label == resolutionLabel }?.value.orEmpty()
        if (resolutionValue.isNotBlank() && resolutionValue != "auto") return resolutionValue

        val qualityValue = qualities.firstOrNull { it.label == qualityLabel }?.value.orEmpty()
        // matches needs the whole value to be the tier, ignoring case, so "2k" comes back as "2K".
        if (qualityValue.matches(Regex("(?i)(1k|2k|4k)"))) return qualityValue.uppercase(Locale.ROOT)

        val qualityTier = extractResolutionTier(qualityLabel)
        if (qualityTier != null) return qualityTier

        val resolutionTier = extractResolutionTier(resolutionLabel)
        if (resolutionTier != null) return resolutionTier
        // By this point exactSize is blank or "auto", so the result is always "auto".
        return exactSize.ifBlank { "auto" }
    }

    /**
     * Only the first 1K–8K match is used, uppercased, for example "超清 4K" gives "4K".
     */
    private fun extractResolutionTier(value: String): String? =
        Regex("(?i)([1-8]k)").find(value)?.groupValues?.getOrNull(1)?.uppercase(Locale.ROOT)
}
