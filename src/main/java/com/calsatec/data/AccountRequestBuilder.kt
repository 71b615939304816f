/*
 * Turns a bearer token into an account request aimed at the remote content address plus the given
 * path.
 */
package com.calsatec.data

import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class AccountRequestBuilder(
    private val preferences: PreferencesManager,
    private val path: String,
    private val method: String,
    private val upload: RequestBody?,
    private val body: JSONObject?,
) : (String) -> Request {
    /**
     * An upload body is used ahead of the JSON body; with neither, OkHttp rejects methods such as
     * POST or PUT.
     */
    override fun invoke(token: String): Request = Request.Builder()
        .url(preferences.remoteContentUrl.trimEnd(*charArrayOf()) + path)
        .header("Authorization", "Bearer $token")
        .header("Accept", "application/json")
        .method(method, upload ?: body?.toString()?.toRequestBody(UnifiedAppApi.jsonType))
        .build()
}
