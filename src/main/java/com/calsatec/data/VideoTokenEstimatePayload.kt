/*
 * Raw estimate reply in which every field has a default; validated checks it against the requested
 * duration and either builds a VideoTokenEstimate or throws IllegalArgumentException.
 */
package com.calsatec.data

data class VideoTokenEstimatePayload(
    val estimatedCredits: String? = null,
    val durationSeconds: Int? = null,
    val referenceSeconds: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val adaptiveEstimate: Boolean = false,
    val message: String? = null,
) {
    fun validated(expectedDuration: Int): VideoTokenEstimate {
        // Credits arrive as text, and non-numeric text becomes null, which the check below
        // rejects.
        val d = estimatedCredits?.toDoubleOrNull()
        // 缺省视为 0，无法解析则视为无效
        val ref = referenceSeconds?.let { it.toDoubleOrNull() ?: Double.NaN } ?: 0.0
        val w = width
        val h = height
        val dur = durationSeconds
        // Rejects credits that are non-positive or not finite, widths and heights that are missing
        // or non-positive, a null duration or one that differs from the request, and reference
        // seconds that are negative or unparsable.
        if (d == null || !d.isFinite() || d <= 0.0 ||
            w == null || w <= 0 ||
            h == null || h <= 0 ||
            dur != expectedDuration ||
            !ref.isFinite() || ref < 0.0
        ) throw IllegalArgumentException("预估金额无效，请重试")
        return VideoTokenEstimate(
            estimatedCredits = d,
            durationSeconds = expectedDuration,
            referenceSeconds = ref,
            width = w,
            height = h,
            adaptiveEstimate = adaptiveEstimate,
            message = message?.takeIf { it.isNotBlank() }
                ?: "预估金额仅用于预扣，完成后按上游实际用量结算，多退少补。",
        )
    }
}
