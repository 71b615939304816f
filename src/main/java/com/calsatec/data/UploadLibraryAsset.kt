/*
 * Uploads a file through UnifiedAppApi.uploadAsset on the IO dispatcher and parses the response
 * into a RemoteAsset. Failures from either step end up in the returned Result.
 */
package com.calsatec.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadLibraryAsset(
    preferences: PreferencesManager,
    file: File,
    mimeType: String,
    displayName: String,
    category: String,
): Result<UnifiedAppApi.RemoteAsset> = withContext(Dispatchers.IO) {
    runCatching {
        UnifiedAppApi.parseRemoteAsset(
            UnifiedAppApi.uploadAsset(
                preferences,
                file,
                mimeType,
                displayName,
                category,
                true,
            ),
        )
    }
}
