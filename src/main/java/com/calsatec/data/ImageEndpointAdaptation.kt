/*
 * Reads an image-generation error message and suggests a different image endpoint when the server
 * rejected the current one. detect first requires an HTTP 400/404/405/415/422 status and a
 * mismatch keyword. It then gathers endpoint paths, putting those after an instruction phrase
 * ahead of the rest, and normalizes them. It returns the first path whose family differs from the
 * current endpoint, with an API format name chosen from that family.
 */
package com.calsatec.data

import java.util.Locale

/** 当前端点不支持请求形态时，从响应中识别明确改用的图片端点。 */
object ImageEndpointAdaptation {
    private val retryableStatus = Regex("HTTP\\s+(400|404|405|415|422)", RegexOption.IGNORE_CASE)
    private val endpointPath = Regex("""(?:/v\d+)?/(?:media/generate|images/(?:generations?|generate|\*))""", RegexOption.IGNORE_CASE)
    private val mismatchSignals = listOf("不支持", "改用", "请使用", "端点", "接口路径", "unsupported", "not support", "use post", "switch to", "endpoint", "route", "method not allowed", "not found")
    private val instructionSignals = listOf("改用", "请使用", "use post", "switch to", "try post")

    fun detect(error: String, currentEndpoint: String): ImageEndpointHint? {
        if (!retryableStatus.containsMatchIn(error)) return null
        val lower = error.lowercase(Locale.ROOT)
        if (mismatchSignals.none(lower::contains)) return null
        // Takes the earliest instruction phrase position, or -1 when there is none.
        val instructionStart = instructionSignals.map(lower::indexOf).filter { it >= 0 }.minOrNull() ?: -1
        val instructed = if (instructionStart >= 0) error.substring(instructionStart) else error
        // Paths after the instruction come first, so a named replacement wins over a path only
        // quoted earlier; distinct drops the repeat from the full-text scan. Example: "HTTP 404
        // /v1/images/generations not found, 改用 /media/generate" with current
        // "/v1/images/generations" yields ("/media/generate", "media_generate").
        val candidates = (endpointPath.findAll(instructed).map { it.value } + endpointPath.findAll(error).map { it.value })
            .map(::normalize).distinct()
        val currentFamily = family(currentEndpoint)
        // Same-family candidates are skipped, and null is returned if none remain.
        val target = candidates.firstOrNull { family(it) != currentFamily } ?: return null
        return ImageEndpointHint(target, if (family(target) == "media") "media_generate" else "openai_images")
    }

    /**
     * Returns "" for unrecognized paths, so two such endpoints count as the same family.
     */
    fun family(endpoint: String): String =
        if (endpoint.contains("/media/generate", ignoreCase = true)) "media"
        else if (endpoint.contains("/images/", ignoreCase = true)) "images" else ""

    private fun normalize(endpoint: String): String {
        var value = endpoint.trim()
        if (!value.startsWith('/')) value = "/$value"
        if (value.endsWith("/images/*", ignoreCase = true)) value = value.dropLast(1) + "generations"
        return value
    }
}
