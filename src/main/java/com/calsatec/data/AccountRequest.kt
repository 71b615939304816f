/*
 * Runs an authorized account call through UnifiedAppApi and yields the parsed JSON reply inside a
 * Result.
 */
package com.calsatec.data

import okhttp3.RequestBody
import org.json.JSONObject

internal suspend fun accountRequest(
    preferences: PreferencesManager,
    path: String,
    method: String,
    upload: RequestBody? = null,
    body: JSONObject? = null,
): Result<JSONObject> = runCatching {
    val (status, text) = UnifiedAppApi.executeAuthorized(
        preferences = preferences,
        request = AccountRequestBuilder(preferences, path, method, upload, body),
    )
    // Non-2xx throws, which runCatching turns into a failure, as with an unparsable reply.
    if (status !in 200..299) error(text.apiError("$status"))
    JSONObject(text)
}
