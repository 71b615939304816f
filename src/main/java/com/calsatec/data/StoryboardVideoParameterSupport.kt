/*
 * Holds the ratios, resolutions, durations and audio support that a video model accepts, and snaps
 * a shot's current settings onto those values. Each adapt method returns the current value if it
 * is allowed. Otherwise it falls back to the first allowed value, and then to a fixed default when
 * the list is empty.
 */
package com.calsatec.data

import com.calsatec.model.VideoAudioMode
import kotlin.math.abs

data class StoryboardVideoParameterSupport(
    val isBuiltIn: Boolean,
    val ratios: List<String>,
    val resolutions: List<String>,
    val durationsSeconds: List<Int>,
    val nativeAudio: Boolean?
) {
    /**
     * The ratio matches ignoring case. With an empty list, a non-blank current value is kept and a
     * blank one becomes "auto".
     */
    fun adaptRatio(current: String): String = matchingValue(current, ratios) ?: ratios.firstOrNull() ?: current.ifBlank { "auto" }

    fun adaptResolution(current: String): String = matchingValue(current, resolutions) ?: resolutions.firstOrNull() ?: current.ifBlank { "auto" }

    /**
     * Picks the nearest allowed duration, and ties go to the smaller value: with 5 requested and
     * options 4 and 6, the result is 4.
     */
    fun adaptDuration(current: Int): Int = durationsSeconds
        .minWithOrNull(compareBy<Int> { abs(it - current) }.thenBy { it })
        ?: current.coerceAtLeast(1)

    /**
     * Only an explicit false removes the native-sound option, so a null value keeps every mode.
     */
    fun audioModes(): List<String> = if (nativeAudio == false) {
        VideoAudioMode.options.filterNot { it == "原生声音" }
    } else {
        VideoAudioMode.options
    }

    fun adaptAudioMode(current: String): String = audioModes().firstOrNull { it == current } ?: audioModes().firstOrNull() ?: "自动"

    private fun matchingValue(
        current: String,
        values: List<String>
    ): String? = values.firstOrNull { it.equals(current, ignoreCase = true) }
}
