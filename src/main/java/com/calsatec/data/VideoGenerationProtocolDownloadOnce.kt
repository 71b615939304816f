/*
 * Saves a generated video into the account's video_projects directory and returns its absolute
 * path, or null on failure. Task ids that UnifiedAppApi.isTask accepts go through
 * UnifiedAppApi.downloadTaskOutput. Other ids send a GET to videoUrl, retrying once with the API
 * key header on 401 or 403. Every kept file must pass VideoFileValidator.isPlayable and is deleted
 * otherwise. Progress and failures go to onLog.
 */
package com.calsatec.data

import android.content.Context
import com.calsatec.model.MotionApiConfig
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import okhttp3.Request

/**
 * 视频下载逻辑 - 从HTTP响应保存视频文件
 */
internal class VideoGenerationProtocolDownloadOnce(
    private val context: Context,
    private val config: MotionApiConfig,
    private val videoUrl: String,
    private val taskId: String,
    private val onLog: (String) -> Unit,
) {
    suspend fun download(): String? {
        // Points at a file that may need deleting in the catch block, and is cleared once the file
        // is kept.
        var target: File? = null
        return try {
            onLog("正在下载生成视频")
            if (UnifiedAppApi.isTask(taskId)) {
                val dir = AccountStorage.directory(context, "video_projects")
                // Example: "huiyu-task:ab/c 1" becomes "ab_c_1".
                val rawId = taskId.removePrefix("huiyu-task:").replace(Regex("[^A-Za-z0-9._-]"), "_")
                // Empty only when taskId is nothing but the prefix, so a timestamp is used
                // instead.
                val safeTaskId = rawId.ifBlank { System.currentTimeMillis().toString() }
                val file = File(dir, "shot_${safeTaskId}_${System.currentTimeMillis()}.mp4")
                target = file
                val result = UnifiedAppApi.downloadTaskOutput(
                    PreferencesManager(context),
                    taskId,
                    file,
                )
                if (result.isSuccess && VideoFileValidator.isPlayable(file.absolutePath)) {
                    target = null
                    onLog("视频已保存到项目文件")
                    return file.absolutePath
                }
                file.delete()
                // A download error message is used when there is one, and an unplayable file is
                // reported when the call succeeded.
                val reason = if (result.isSuccess) {
                    "下载文件无法播放"
                } else {
                    result.exceptionOrNull()?.message.orEmpty().ifBlank { "结果文件为空" }
                }
                onLog("视频下载异常：$reason")
                return null
            }
            val accessToken = if (config.serverManaged) {
                // A failed token lookup yields an empty token, which leaves the first request
                // without authorization.
                runCatching { UnifiedAppApi.accessToken(PreferencesManager(context)) }.getOrDefault("")
            } else {
                ""
            }
            val first = VideoGenerationProtocol.client.newCall(
                request = request(videoUrl = videoUrl, accessToken = accessToken, config = config, useApiKey = false),
            ).execute()
            // The retry happens only when no bearer token was sent and an API key exists. The
            // first response is closed to release its connection.
            val response = if (
                (first.code == 401 || first.code == 403) &&
                config.apiKey.isNotBlank() &&
                accessToken.isBlank()
            ) {
                first.close()
                VideoGenerationProtocol.client.newCall(
                    request = request(videoUrl = videoUrl, accessToken = accessToken, config = config, useApiKey = true),
                ).execute()
            } else {
                first
            }
            // The use block closes the response on every path, including the early returns.
            response.use { resp ->
                if (!resp.isSuccessful) {
                    onLog("视频下载失败 HTTP ${resp.code}")
                    return null
                }
                val dir = AccountStorage.directory(context, "video_projects")
                // Unlike the task branch, no prefix is stripped here, so "a:b" becomes "a_b".
                val fileTaskId = taskId.replace(Regex("[^A-Za-z0-9._-]"), "_")
                    .ifBlank { System.currentTimeMillis().toString() }
                val file = File(dir, "shot_${fileTaskId}_${System.currentTimeMillis()}.mp4")
                target = file
                // A null body writes nothing and leaves the outcome to the playability check.
                val body = resp.body?.byteStream()
                body?.use { input -> FileOutputStream(file).use { output -> input.copyTo(output) } }
                if (!VideoFileValidator.isPlayable(file.absolutePath)) {
                    file.delete()
                    target = null
                    onLog("视频下载异常：下载文件无法播放")
                    return null
                }
                target = null
                onLog("视频已保存到项目文件")
                file.absolutePath
            }
        } catch (throwable: Exception) {
            // The partial file is removed before cancellation is rethrown, so cancelled downloads
            // leave nothing behind.
            target?.delete()
            if (throwable is CancellationException) throw throwable
            onLog("视频下载异常：${throwable.message}")
            null
        }
    }

    /**
     * A bearer token takes precedence over the API key, and with neither the request carries no
     * Authorization header.
     */
    private fun request(
        videoUrl: String,
        accessToken: String,
        config: MotionApiConfig,
        useApiKey: Boolean,
    ): Request {
        val builder = Request.Builder()
            .url(videoUrl)
            .get()
        if (accessToken.isNotBlank()) {
            builder.header("Authorization", "Bearer $accessToken")
        } else if (useApiKey) {
            builder.header("Authorization", VideoGenerationProtocol.authHeader(config))
        }
        return builder.build()
    }

}
