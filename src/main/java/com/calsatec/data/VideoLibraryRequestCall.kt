/*
 * Sends an authorized JSON request to the remote content base URL plus path and parses the reply
 * as a JSON object.
 */
package com.calsatec.data

import kotlin.text.trimEnd

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal suspend fun videoLibraryRequestCall(
    manager: PreferencesManager,
    method: String,
    path: String,
    body: JSONObject?
): Result<JSONObject> {
    return runCatching {
        // The trailing slash is trimmed from the base URL so that a path starting with "/" does
        // not produce a double slash. A null body sends the request without a body.
        val (code, raw) = UnifiedAppApi.executeAuthorized(manager) { token ->
            Request.Builder()
                .url(manager.remoteContentUrl.trimEnd('/') + path)
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .method(method, body?.toString()?.toRequestBody(UnifiedAppApi.jsonType))
                .build()
        }
        if (code !in 200..299) throw IllegalStateException(apiError(raw, "视频库操作失败 HTTP $code"))
        // An empty 2xx reply becomes an empty object instead of a parse failure.
        if (raw.isBlank()) JSONObject() else JSONObject(raw)
    }
}
