/*
 * Sends an image-generation request through a server relay over HTTPS and then polls the relay's
 * job endpoint until the job ends or the wait runs out. submitAndWait reads the relay base URL and
 * a stored receipt, posts the job, and logs the returned job ID with a fixed prefix. jobIdFromLog
 * can later pull that ID back out of a log line, and resume polls it again without resubmitting.
 * Polling returns true with an image URL, or false with a message, and submitAndWait wraps that
 * pair in an ImageRelayAttempt.
 */
package com.calsatec.data

import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Submits image jobs to the server-side relay and polls them until they finish.
 * A false first value in [ImageRelayAttempt] means the caller should connect directly from the phone.
 */
object RemoteImageRelay {
    /**
     * The same prefix is written before the job ID in the log and stripped again by jobIdFromLog,
     * so the two must stay in step.
     */
    private const val JOB_LOG_PREFIX = "HUIYU_RELAY_JOB:"
    /**
     * A blank receipt under this key turns the relay off before any request is made.
     */
    private const val RECEIPT_PREF = "activation_receipt"

    /**
     * The shared client serves both submission and every poll request. The 120 s write timeout
     * leaves room for a large upload, and the 150 s call timeout caps each whole call.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .callTimeout(150, TimeUnit.SECONDS)
        .build()

    suspend fun submitAndWait(
        preferences: PreferencesManager,
        targetUrl: String,
        apiKey: String,
        requestBody: JSONObject,
        onLog: ((String) -> Unit)? = null,
        billingModelKey: String = "",
        imageCount: Int = 1,
        imageResolution: Int = 704
    ): ImageRelayAttempt = withContext(Dispatchers.IO) {
        val base = preferences.remoteContentUrl.trim().trimEnd(*charArrayOf())
        val receipt = preferences.prefs.getString(RECEIPT_PREF, "").orEmpty()
        if (!base.startsWith("https://", ignoreCase = true) || receipt.isBlank()) {
            return@withContext ImageRelayAttempt(false, false to "服务端中继不可用")
        }
        onLog?.invoke("正在尝试服务端图片中继，锁屏后任务仍会继续")
        val payload = JSONObject().apply {
            put("licenseReceipt", receipt)
            put("deviceId", preferences.deviceId)
            put("targetUrl", targetUrl)
            put("apiKey", apiKey)
            put("requestBody", requestBody)
            // Billing details are sent only for a built-in model key. The image count is clamped
            // to 1..8, so 12 is sent as 8 and 0 as 1.
            if (billingModelKey.isNotBlank()) {
                put("builtInModelKey", billingModelKey)
                put("billing", JSONObject().apply {
                    put("modelKey", billingModelKey)
                    put("resolution", imageResolution)
                    put("imageCount", imageCount.coerceIn(1, 8))
                })
            }
        }
        // runCatching turns a connection or timeout exception into a result, so a failure takes
        // the fallback branches below instead of escaping.
        val submit = runCatching {
            client.newCall(
                Request.Builder()
                    .url("$base/api/v1/image-relay/jobs")
                    .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .header("Accept", "application/json")
                    .build()
            ).execute()
        }
        val submitError = submit.exceptionOrNull()
        if (submitError != null) {
            val message = submitError.message ?: "中继连接失败"
            // With a built-in model key, the first value stays true on failure, so the caller does
            // not fall back to a direct connection.
            if (billingModelKey.isNotBlank()) {
                onLog?.invoke("内置模型服务暂时无法连接")
                return@withContext ImageRelayAttempt(true, false to message)
            }
            onLog?.invoke("服务端中继暂时无法连接，改用手机直连")
            return@withContext ImageRelayAttempt(false, false to message)
        }
        submit.getOrThrow().use { response ->
            val body = response.body?.string().orEmpty()
            // A non-2xx body is cut to 300 characters before it is returned as the message.
            if (!response.isSuccessful) {
                if (billingModelKey.isNotBlank()) {
                    onLog?.invoke("" + response.code)
                    return@use ImageRelayAttempt(true, false to body.take(300))
                }
                onLog?.invoke("服务端中继未启用或拒绝请求 HTTP ${response.code}，改用手机直连")
                return@use ImageRelayAttempt(false, false to body.take(300))
            }
            // A body that is not JSON, or that has no jobId, yields "", which is treated the same
            // as a missing ID.
            val jobId = runCatching { JSONObject(body).optString("jobId") }.getOrDefault("")
            if (jobId.isBlank()) {
                onLog?.invoke("服务端中继未返回任务 ID，改用手机直连")
                return@use ImageRelayAttempt(false, false to "")
            }
            onLog?.invoke("$JOB_LOG_PREFIX$jobId")
            onLog?.invoke("$JOB_LOG_PREFIX$jobId")
            onLog?.invoke("云端已接管生成任务")
            // Once a job ID exists, the first value is true whatever the poll returns.
            ImageRelayAttempt(true, poll(preferences, jobId, onLog))
        }
    }

    /**
     * Polls an existing job, for example one whose ID came from jobIdFromLog, without posting a
     * new request.
     */
    suspend fun resume(preferences: PreferencesManager, jobId: String, onLog: ((String) -> Unit)? = null): Pair<Boolean, String> =
        withContext(Dispatchers.IO) {
            onLog?.invoke("")
            poll(preferences, jobId, onLog)
        }

    /**
     * "HUIYU_RELAY_JOB: abc " gives "abc". A line without the prefix gives "" and therefore null.
     */
    fun jobIdFromLog(line: String): String? =
        line.substringAfter(JOB_LOG_PREFIX, "").trim().ifBlank { null }

    // Queries the job status every 3 seconds, up to 600 times.
    private suspend fun poll(preferences: PreferencesManager, jobId: String, onLog: ((String) -> Unit)?): Pair<Boolean, String> {
        val base = preferences.remoteContentUrl.trim().trimEnd(*charArrayOf())
        val receipt = preferences.prefs.getString(RECEIPT_PREF, "").orEmpty()
        var lastError = ""
        // At most about 30 minutes of delays (600 × 3 s), plus the time each request takes.
        repeat(600) { attempt ->
            val response = runCatching {
                client.newCall(
                    Request.Builder()
                        .url("$base/api/v1/image-relay/jobs/$jobId")
                        .get()
                        .header("Accept", "application/json")
                        .header("", receipt)
                        .header("", preferences.deviceId)
                        .build()
                ).execute()
            }.getOrNull()
            if (response != null) {
                response.use {
                    val body = it.body?.string().orEmpty()
                    if (!it.isSuccessful) {
                        // Only these codes end polling. Any other failure, such as 500, falls
                        // through to the delay and is retried.
                        if (it.code == 401 || it.code == 403 || it.code == 404) {
                            return false to ("" + it.code + ": " + body.take(240))
                        }
                        return@use
                    }
                    val obj = runCatching { JSONObject(body) }.getOrNull()
                    // The status is lowercased, so "COMPLETED" matches. An unparseable body or an
                    // unknown status counts as still running.
                    when (obj?.optString("status").orEmpty().lowercase()) {
                        "completed" -> {
                            // lastError holds the result URL here.
                            lastError = obj?.optString("resultUrl") ?: lastError
                            return if (lastError.isBlank()) {
                                false to "服务端任务完成但没有图片地址"
                            } else {
                                true to resolveResultUrl(base, lastError)
                            }
                        }
                        "failed" -> return false to ((obj?.optString("error") ?: lastError).ifBlank { "" })
                        else -> if ((attempt == 0 || (attempt + 1) % 5 == 0)) {
                            onLog?.invoke("")
                        }
                    }
                }
            } else if (attempt == 0 || (attempt + 1) % 5 == 0) {
                // A failed request does not end polling. It is logged on the same 0, 4, 9 rhythm.
                onLog?.invoke("云端连接不稳定，稍后自动重试")
            }
            delay(3_000)
        }
        // The job may still be running, so resume can pick it up later.
        return false to "服务端图片任务等待超时，可稍后点击继续查询"
    }

    private fun resolveResultUrl(baseUrl: String, resultUrl: String): String {
        return if (resultUrl.startsWith("/")) "$baseUrl$resultUrl" else resultUrl
    }

}
