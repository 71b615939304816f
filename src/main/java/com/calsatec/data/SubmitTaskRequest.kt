/*
 * Returns a builder that turns a token into an authorized JSON POST to the tasks endpoint. It
 * drops trailing slashes from the base URL and caps the idempotency key at 120 characters.
 */
package com.calsatec.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal fun submitTaskRequest(
    preferences: PreferencesManager,
    idempotencyKey: String,
    body: JSONObject
) = { token: String ->
    Request.Builder()
        .url(preferences.remoteContentUrl.trimEnd('/') + "/api/v1/tasks")
        .header("Authorization", "Bearer $token")
        .header("Accept", "application/json")
        .header("Idempotency-Key", idempotencyKey.take(120))
        .post(body.toString().toRequestBody(UnifiedAppApi.jsonType))
        .build()
}
