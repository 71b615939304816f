/*
 * Builds an authorized POST that sends a JSON body to one conversation's exports endpoint under
 * the remote content base URL.
 */
package com.calsatec.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class ExportChatFilesRequestBuilder(
    private val preferences: PreferencesManager,
    private val conversationId: String,
    private val body: JSONObject,
) : (String) -> Request {
    override fun invoke(token: String): Request =
        Request.Builder()
            .url(preferences.remoteContentUrl.trimEnd(*charArrayOf()) + "/api/v1/conversations/$conversationId/exports")
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody(UnifiedAppApi.jsonType))
            .build()
}
