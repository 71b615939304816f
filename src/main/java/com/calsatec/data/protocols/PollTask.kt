/*
 * Polls a task's status URL about once a second, up to 300 times, using a client built only for
 * this task. Success statuses return (true, url), and failure statuses return (false, message).
 * HTTP errors, unparsable bodies and exceptions are logged and retried until the attempts run out.
 */
package com.calsatec.data.protocols

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

private const val TAG = "OpenAIProtocol"

internal suspend fun OpenAIProtocol.pollTask(
    baseUrl: String, taskId: String, onLog: (String) -> Unit,
    apiKey: String
): Pair<Boolean, String> {
    val pollClient = OkHttpClient.Builder()
        .addInterceptor(PollApiKeyInterceptor(apiKey))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .connectionPool(okhttp3.ConnectionPool(0, 1, TimeUnit.SECONDS))
        .build()
    // 任务查询地址：{baseUrl}images/generations/{taskId}
    val taskUrl = "${baseUrl}images/generations/$taskId"

    log(onLog, TAG, "轮询端点: $taskUrl")

    // Each attempt waits one second before its request, so the whole run lasts at least 300
    // seconds plus request time.
    for (attempt in 1..300) {
        delay(1_000)
        try {
            val request = Request.Builder().url(taskUrl).get().build()
            val response = pollClient.newCall(request).execute()
            val raw = response.body?.string() ?: ""

            if (response.isSuccessful) {
                // A body that is not JSON throws here; the catch logs it and uses up that attempt.
                val json = JSONObject(raw)
                val status = json.optString("status")
                // -1 marks a missing progress value, which is then left out of the log line.
                val progress = json.optInt("progress", -1)
                val progressStr = if (progress >= 0) " $progress%" else ""
                log(onLog, TAG, "轮询 #$attempt 状态=$status$progressStr")
                // Matching is case-insensitive, so "SUCCESS" and "Completed" both count as done.
                when (status.lowercase()) {
                    "success", "completed", "succeeded" -> {
                        val url = extractUrlFromTaskResult(json)
                        if (url != null) { log(onLog, TAG, "任务完成! URL: ${url.take(80)}"); return Pair(true, url) }
                        log(onLog, TAG, "任务完成但无URL，响应: ${raw.take(200)}"); return Pair(false, "任务完成但未找到图片URL")
                    }
                    "failed", "error", "cancelled" -> {
                        // An error object without a message yields an empty string, not "任务失败".
                        val errorMsg = json.optJSONObject("error")?.optString("message") ?: "任务失败"
                        log(onLog, TAG, "任务失败: $errorMsg"); return Pair(false, errorMsg)
                    }
                    else -> {
                        // Other statuses, such as "processing", keep polling; only a blank status
                        // also checks for a finished URL.
                        if (status.isBlank()) {
                            val url = extractUrlFromTaskResult(json)
                            if (url != null) { log(onLog, TAG, "状态为空但找到URL: ${url.take(80)}"); return Pair(true, url) }
                        }
                    }
                }
            } else { log(onLog, TAG, "轮询 #$attempt HTTP ${response.code}") }
        } catch (e: Exception) { log(onLog, TAG, "轮询 #$attempt 异常: ${e.message}") }
    }
    // This is reached only after all 300 attempts end without a terminal status.
    log(onLog, TAG, "超时（300次轮询）"); return Pair(false, "生成超时，请重试")
}
