/*
 * Builds a token-bearing multipart POST to the assets endpoint, with the category and library-save
 * flag fixed in the query.
 */
package com.calsatec.data

import okhttp3.MultipartBody
import okhttp3.Request

internal class VideoLibraryUploadRequest(
    private val preferences: PreferencesManager,
    private val body: MultipartBody,
) : (String) -> Request {
    override fun invoke(token: String): Request {
        // The base URL is read from preferences on each call, and its trailing slash is trimmed.
        // Unlike UploadAssetRequest, no Accept header is set.
        return Request.Builder()
            .url("${preferences.remoteContentUrl.trimEnd('/')}/api/v1/assets?category=视频库&save_to_library=true")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
    }
}
