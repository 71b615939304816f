/*
 * Holds one catalog model as parsed by UnifiedModelCatalog, keeping its capabilities as raw JSON
 * and reading them through typed helpers. When a key is absent, strings returns an empty list,
 * while boolean and int return the caller's fallback.
 */
package com.calsatec.data

import com.calsatec.model.ModelPerformanceBadges
import org.json.JSONObject

data class UnifiedPublicModel(
    val id: String,
    val kind: String,
    val displayName: String,
    val capabilities: JSONObject,
    val pricing: JSONObject,
    val groupId: String = "",
    val groupName: String = "",
    val groupDescription: String = "",
    val performanceBadges: ModelPerformanceBadges? = null
) {
    // Uses the first non-empty capability array among the given keys.
    fun strings(vararg keys: String): List<String> = keys.asSequence()
        .mapNotNull { key -> capabilities.optJSONArray(key) }
        .firstOrNull { it.length() > 0 }
        ?.let { array ->
            buildList {
                // For keys "a" and "b", where a is [] and b is [" x ", "x", ""], the result is
                // ["x"]: a is skipped as empty, the blank entry is dropped, and duplicates are
                // removed after trimming.
                for (index in 0 until array.length()) {
                    val value = array.optString(index).trim()
                    if (value.isNotBlank()) add(value)
                }
            }
        }
        ?.distinct()
        ?: emptyList()

    fun boolean(key: String, fallback: Boolean = false): Boolean =
        if (capabilities.has(key)) capabilities.optBoolean(key, fallback) else fallback

    fun int(key: String, fallback: Int = 0): Int =
        if (capabilities.has(key)) capabilities.optInt(key, fallback) else fallback
}
