/*
 * Turns an ISO-8601 timestamp with a zone offset into a short "MM-dd HH:mm" label in the given
 * time zone.
 */
package com.calsatec.data

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

fun formatAccountTime(value: String, timeZone: TimeZone = TimeZone.getDefault()): String {
    // Input that does not match this shape skips parsing and shows the raw text with the T
    // replaced by a space, cut to 16 characters.
    val match = Regex("^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})$")
        .matchEntire(value) ?: return value.replace('T', ' ').take(16)
    val fallback = value.replace('T', ' ').take(16)
    return runCatching {
        // "Z" becomes "+0000" and "+08:00" becomes "+0800", the form the Z pattern parses.
        val normalizedOffset = match.groupValues[2].let { if (it == "Z") "+0000" else it.replace(":", "") }
        val source = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).apply { isLenient = false }
        // Strict parsing rejects values such as month 13, and the error falls through to the same
        // 16-character fallback.
        val instant = requireNotNull(source.parse(match.groupValues[1] + normalizedOffset))
        SimpleDateFormat("MM-dd HH:mm", Locale.US).apply {
            this.timeZone = timeZone
        }.format(instant)
    }.getOrElse { fallback }
}
