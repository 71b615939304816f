/*
 * Saves each model's group id, name and description as a JSON array string in preferences, keyed
 * per kind, and reads it back as a map from both model id and display name to group.
 */
package com.calsatec.data

import org.json.JSONArray
import org.json.JSONObject

object ModelGroupCatalog {
    fun save(preferences: PreferencesManager, kind: String, models: List<UnifiedPublicModel>) {
        val values = JSONArray()
        models.forEach { model ->
            values.put(JSONObject()
                .put("id", model.id)
                .put("displayName", model.displayName)
                .put("groupId", model.groupId)
                .put("groupName", model.groupName)
                .put("groupDescription", model.groupDescription))
        }
        // apply updates memory at once and writes to disk asynchronously; each save replaces the
        // stored list for that kind.
        preferences.prefs.edit().putString("public_model_groups_$kind", values.toString()).apply()
    }

    fun read(preferences: PreferencesManager, kind: String): Map<String, PublicModelGroup> {
        // Malformed stored JSON throws, and the catch turns that into an empty map.
        return runCatching {
            val values = JSONArray(preferences.prefs.getString("public_model_groups_$kind", "[]") ?: "[]")
            buildMap {
                for (index in 0 until values.length()) {
                    val value = values.optJSONObject(index) ?: continue
                    val group = PublicModelGroup(
                        id = value.optString("groupId"),
                        name = value.optString("groupName"),
                        description = value.optString("groupDescription")
                    )
                    put(value.optString("id"), group)
                    // putIfAbsent keeps the first group for a repeated display name.
                    putIfAbsent(value.optString("displayName"), group)
                }
            }
        }.getOrDefault(emptyMap())
    }
}
