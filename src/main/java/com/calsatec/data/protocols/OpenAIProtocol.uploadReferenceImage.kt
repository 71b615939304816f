/*
 * Uploads a local reference image as multipart form data to baseUrl + "uploads/images" and maps
 * the reply to an UploadImageResult. The result carries a url, an error text, or unsupported =
 * true. The size limit is checked before any network call, and all exceptions become an error
 * result.
 */
package com.calsatec.data.protocols

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONObject

internal suspend fun OpenAIProtocol.uploadReferenceImage(
    file: File,
    baseUrl: String,
    client: OkHttpClient,
    onLog: ((String) -> Unit)?
): OpenAIProtocol.UploadImageResult = withContext(Dispatchers.IO) {
    // The limit is 10 × 1024 × 1024 = 10,485,760 bytes. A missing file reports length 0 and passes
    // this check.
    if (file.length() > 10 * 1024 * 1024) {
        return@withContext OpenAIProtocol.UploadImageResult(
            error = "参考图片超过 10MB，请压缩后重新上传"
        )
    }
    // The path is appended with no separator, so baseUrl must end with "/".
    val url = baseUrl + "uploads/images"
    try {
        // The MIME type comes only from the extension; "jpg", "jpeg" and any unknown or empty
        // extension all map to image/jpeg.
        val mime = when (file.extension.lowercase()) {
            "gif" -> "image/gif"
            "png" -> "image/png"
            "webp" -> "image/webp"
            else -> "image/jpeg"
        }
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("purpose", "generation")
            .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaType()))
            .build()
        val resp = client.newCall(
            Request.Builder()
                .url(url)
                .post(body)
                .build()
        ).execute()

        val responseText = resp.body?.string().orEmpty()
        log(onLog, "OpenAIProtocol", "上传响应 HTTP ${resp.code}: ${responseText.take(180)}")
        // The server has no upload endpoint
        if (resp.code == 404 || resp.code == 405 || resp.code == 501) {
            // Reported as unsupported rather than as an error, so these three codes are kept apart
            // from other failures.
            return@withContext OpenAIProtocol.UploadImageResult(
                unsupported = true
            )
        }
        if (!resp.isSuccessful) {
            return@withContext OpenAIProtocol.UploadImageResult(
                error = "参考图上传失败 HTTP ${resp.code}: ${extractErrorMessage(responseText)}"
            )
        }
        val json = JSONObject(responseText)
        // Prefers data.url and falls back to a top-level url. For each, blank or the literal
        // "null" counts as absent.
        val uploaded = json.optJSONObject("data")?.optString("url")
            ?.takeUnless { it.isBlank() || it == "null" }
            ?: json.optString("url").takeUnless { it.isBlank() || it == "null" }
        if (uploaded.isNullOrBlank()) {
            OpenAIProtocol.UploadImageResult(
                error = "图片上传成功但未返回 URL"
            )
        } else {
            log(onLog, "OpenAIProtocol", "参考图上传成功: ${uploaded.take(90)}")
            OpenAIProtocol.UploadImageResult(
                url = uploaded
            )
        }
    } catch (e: Exception) {
        // networkErrorMessage builds the user-facing text from the exception, with the given
        // prefix as context.
        val msg = networkErrorMessage(e, "参考图上传失败")
        log(onLog, "OpenAIProtocol", "参考图上传异常: ${e.javaClass.simpleName}: $msg")
        OpenAIProtocol.UploadImageResult(
            error = msg
        )
    }
}
