/*
 * Loads the voice presets for one audio model with an authorized GET on that model's voices path.
 * Each JSON object becomes an AudioVoicePreset, and errors end up as a failed Result.
 */
package com.calsatec.data

import com.calsatec.model.AudioVoicePreset
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun listAudioVoicesCall(
    modelId: String,
    preferences: PreferencesManager
): Result<List<AudioVoicePreset>> = runCatching {
    // A blank model ID fails before any network call is made.
    if (modelId.isBlank()) throw IllegalArgumentException("音频模型 ID 无效")
    val response = UnifiedAppApi.executeAuthorized(preferences) { token ->
        Request.Builder()
            .url(preferences.remoteContentUrl.trimEnd('/') + "/api/v1/models/${modelId}/voices")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
            .build()
    }
    if (response.first !in 200..299) {
        throw IllegalStateException(apiError(response.second, "${response.first}"))
    }
    val items = JSONObject(response.second).optJSONArray("items") ?: JSONArray()
    // Every object is built first, and the trailing filter then drops presets whose voiceId is
    // still blank after the fallback.
    buildList {
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            add(
                AudioVoicePreset(
                    voiceId = item.optString("voiceId").ifBlank { item.optString("voice_id") },
                    name = item.optString("name").ifBlank { item.optString("voiceId") },
                    gender = item.optString("gender"),
                    styleDescription = item.optString("description"),
                    previewUrl = item.optString("previewUrl"),
                    language = item.optString("language")
                )
            )
        }
    }.filter { it.voiceId.isNotBlank() }
}
