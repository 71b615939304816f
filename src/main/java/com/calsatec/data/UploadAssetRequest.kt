/*
 * Wraps a fixed URL and multipart body as a token-to-Request function, so each call builds a fresh
 * authorized POST that asks for JSON.
 */
package com.calsatec.data

import okhttp3.HttpUrl
import okhttp3.MultipartBody
import okhttp3.Request

internal class UploadAssetRequest(
    private val url: HttpUrl,
    private val body: MultipartBody,
) : (String) -> Request {
    override fun invoke(token: String): Request {
        return Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .post(body)
            .build()
    }
}
