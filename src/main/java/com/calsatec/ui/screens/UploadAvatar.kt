/*
 * Uploads an image picked by URI as the account avatar and saves the returned profile. Reading,
 * checks and the multipart POST run on the IO dispatcher inside one runCatching, so a thrown check
 * or failed request becomes a message in the error state. On success the response goes to
 * saveProfile.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.calsatec.data.AppAccountSession
import com.calsatec.data.PreferencesManager
import com.calsatec.data.UnifiedAppApi

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal suspend fun uploadAvatar(
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    context: Context,
    uri: Uri,
    manager: PreferencesManager,
    profile: MutableState<JSONObject?>,
    session: MutableState<AppAccountSession?>,
) {
    setLoading(loading, true)
    // Clears the previous message so an old error is not left showing.
    setError(error, "")
    run {
        run {
            withContext(Dispatchers.IO) {
                runCatching {
                    // A null MIME type becomes empty and then fails the image check.
                    val mimeType = context.contentResolver.getType(uri).orEmpty()
                    // Only image types pass, and SVG is excluded.
                    require(mimeType.startsWith("image/") && mimeType != "image/svg+xml") {
                        "请选择常见图片格式"
                    }
                    val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // The copy stops once the total would pass 8 MiB, so a large file is
                            // never read in full. With exactly 8 MiB held, one more byte throws.
                            if (output.size() + read > 8 * 1024 * 1024) throw IllegalArgumentException("头像不能超过8MB")
                            output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    } ?: throw IllegalStateException("无法读取图片")
                    require(bytes.isNotEmpty()) { "图片为空" }
                    val body = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart(
                            "file",
                            "avatar",
                            bytes.toRequestBody(mimeType.toMediaType()),
                        )
                        .build()
                    // getOrThrow rethrows a failed request so it reaches the same onFailure
                    // handler.
                    UnifiedAppApi.accountRequest(
                        manager,
                        "/api/v1/account/avatar",
                        "POST",
                        upload = body,
                    ).getOrThrow()
                }
            }.onSuccess { payload ->
                saveProfile(manager, profile, session, payload)
            }.onFailure { throwable ->
                setError(error, throwable.message ?: "头像更新失败")
            }
        }
    }
    // This is reached after either branch, so the loading flag is reset on success or failure.
    setLoading(loading, false)
}
