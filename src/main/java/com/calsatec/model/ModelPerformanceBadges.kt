/*
 * Formats optional average-duration and success-rate figures as short display strings, yielding
 * null when a figure is missing or out of range.
 */
package com.calsatec.model

import java.util.Locale
import kotlin.math.roundToLong

data class ModelPerformanceBadges(
    val averageDurationMs: Double? = null,
    val successRate: Double? = null,
) {
    fun durationText(): String? {
        // Rejects NaN, infinite and negative input; e.g. 125400 ms rounds to 125 s, which falls in
        // the middle branch and gives 2分5秒.
        val value = averageDurationMs?.takeIf { it.isFinite() && it >= 0.0 && it < Long.MAX_VALUE.toDouble() } ?: return null
        val totalSeconds = (value / 1000.0).roundToLong()
        return when {
            totalSeconds < 60L -> "${totalSeconds}秒"
            totalSeconds < 3_600L -> "${totalSeconds / 60L}分${totalSeconds % 60L}秒"
            else -> "${totalSeconds / 3_600L}小时${(totalSeconds % 3_600L) / 60L}分"
        }
    }

    fun successText(): String? {
        val value = successRate?.takeIf { it.isFinite() && it in 0.0..100.0 } ?: return null
        // Locale.ROOT keeps a dot as the decimal separator.
        return String.format(Locale.ROOT, "%.1f%%", value)
    }
}
