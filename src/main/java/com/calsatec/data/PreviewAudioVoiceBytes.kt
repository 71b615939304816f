/*
 * Fetches sample audio for one voice of a model and returns the raw response bytes.
 * executeAuthorizedBytes passes a token to the builder lambda and returns the status code and the
 * body.
 */
package com.calsatec.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sample audio for a preset voice.
 * Authorized `POST /api/v1/models/{id}/voice-preview` with `{ voice_id, speed }`.
 */
internal suspend fun previewAudioVoiceBytes(
    preferences: PreferencesManager,
    modelId: String,
    voiceId: String,
    speed: Float,
): Result<ByteArray> = runCatching {
    val (code, bytes) =
        UnifiedAppApi.executeAuthorizedBytes(preferences) { token ->
            Request.Builder()
                .url("${preferences.remoteContentUrl.trimEnd('/')}/api/v1/models/$modelId/voice-preview")
                .header("Authorization", "Bearer $token")
                .header("Accept", "audio/*")
                .post(
                    JSONObject()
                        .put("voice_id", voiceId)
                        .put("speed", speed)
                        .toString()
                        .toRequestBody(UnifiedAppApi.jsonType),
                )
                .build()
        }
    // A 404, for example, becomes a failure whose message is just "404". Exceptions thrown by the
    // call are also captured by runCatching.
    if (code !in 200..299) throw IllegalStateException("$code")
    bytes
}
