/*
 * Builds the authorized DELETE request for one conversation from a bearer token.
 */
package com.calsatec.data

import okhttp3.Request

internal class DeleteConversationRequestBuilder(
    private val preferences: PreferencesManager,
    private val conversationId: String
) : (String) -> Request {
    /**
     * The token argument becomes the Bearer Authorization header, and the conversation id is
     * appended to the path as given.
     */
    override fun invoke(token: String): Request {
        return Request.Builder()
            .url("${preferences.getRemoteContentUrl().trimEnd(*charArrayOf())}/api/v1/conversations/$conversationId")
            .header("Authorization", "Bearer $token").delete().build()
    }
}
