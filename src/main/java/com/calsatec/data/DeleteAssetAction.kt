/*
 * Deletes one remote asset by id; any exception becomes a failed Result.
 */
package com.calsatec.data

internal suspend fun deleteAssetAction(
    preferences: PreferencesManager,
    remoteId: String
): Result<Unit> {
    return runCatching {
        val (status, text) = UnifiedAppApi.executeAuthorized(
            preferences,
            request = DeleteAssetRequestBuilder(preferences, remoteId)
        )
        // A 404 also succeeds, so deleting an asset that is already gone is not an error.
        check(status in 200..299 || status == 404) { apiError(text, "" + status) }
    }
}
