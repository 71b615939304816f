/*
 * Deletes one remote conversation by id; any exception becomes a failed Result.
 */
package com.calsatec.data

internal suspend fun deleteConversationAction(
    preferences: PreferencesManager,
    conversationId: String
): Result<Unit> {
    return runCatching {
        val (status, text) = UnifiedAppApi.executeAuthorized(
            preferences,
            request = DeleteConversationRequestBuilder(preferences, conversationId)
        )
        // A 404 also succeeds, so deleting a conversation that is already gone is not an error.
        check(status in 200..299 || status == 404) { apiError(text, "" + status) }
    }
}
