/*
 * Builds the authorized GET that lists a conversation's export files, taking the bearer token as
 * its argument.
 */
package com.calsatec.data

import okhttp3.Request

internal class ChatExportFilesRequestBuilder(
    private val preferences: PreferencesManager,
    private val conversationId: String,
) : (String) -> Request {
    override fun invoke(token: String): Request = Request.Builder()
        .url(preferences.remoteContentUrl.trimEnd(*charArrayOf()) + "/api/v1/conversations/$conversationId/export-files")
        .header("Authorization", "Bearer $token")
        .get()
        .build()
}
