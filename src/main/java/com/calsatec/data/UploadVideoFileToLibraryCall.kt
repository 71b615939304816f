/*
 * Uploads a local video file as a multipart form part, then registers the returned asset in the
 * video library. The file goes into a multipart body, then an authorized upload call, which
 * returns an asset id. That id goes into a JSON payload POSTed through videoLibraryRequestCall.
 * Any failure, including a bad file, a non-2xx status or a missing id, ends up in the returned
 * Result.
 */
package com.calsatec.data

import java.io.File

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONObject

internal suspend fun uploadVideoFileToLibraryCall(
    file: File,
    manager: PreferencesManager,
    seriesId: String,
    episodeId: String,
    name: String
): Result<JSONObject> {
    return runCatching {
        // Rejects directories, missing files and empty files before any network call.
        if (!file.isFile || file.length() <= 0L) throw IllegalArgumentException("视频文件不可用")
        // Matches the extension case-insensitively: "clip.MOV" gives video/quicktime, and unlisted
        // ones such as "avi" fall back to video/mp4.
        val mimeType = when (file.extension.lowercase()) {
            "mov" -> "video/quicktime"
            "mkv" -> "video/x-matroska"
            "webm" -> "video/webm"
            else -> "video/mp4"
        }
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                name = "file",
                filename = file.name,
                body = file.asRequestBody(mimeType.toMediaType())
            )
            .build()
        val (uploadCode, uploadBody) = UnifiedAppApi.executeAuthorized(
            manager,
            request = VideoLibraryUploadRequest(manager, requestBody)
        )
        if (uploadCode !in 200..299) {
            throw IllegalStateException(apiError(uploadBody, "视频上传失败 HTTP ${uploadCode}"))
        }
        // optString returns an empty string when "id" is absent, so the blank check covers both
        // missing and empty ids.
        val assetId = JSONObject(uploadBody).optString("id")
        if (assetId.isBlank()) throw IllegalStateException("服务器未返回素材 ID")
        val payload = JSONObject()
            .put("asset_id", assetId)
            .put("series_id", seriesId)
            .put("episode_id", episodeId)
            .put("name", name)
        // getOrThrow rethrows a library failure so that runCatching makes it this function's
        // failure.
        videoLibraryRequestCall(manager, "POST", "/api/v1/video-library/entries/from-asset", payload).getOrThrow()
    }
}
