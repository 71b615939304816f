/*
 * Sends an image-generation request and reduces the outcome to a Pair of a success flag and either
 * an image URL or an error message. generateImage normalizes the base URL, builds a JSON body that
 * embeds any reference files as base64 data URIs, and posts it with a client that adds a bearer
 * key. It then reads the URL from data[0], or, when the reply is a generation.task, passes the
 * task id to pollTaskStatus. pollTaskStatus repeats GET requests on its own short-timeout client
 * until it sees a final status or reaches the attempt limit. Each step logs through log, which
 * writes to Logcat and sends a timestamped copy to the optional onLog callback.
 */
package com.calsatec.data.protocols

import android.util.Base64
import android.util.Log
import com.calsatec.data.ImageGenProtocol
import com.calsatec.model.ApiConfig
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 豆包火山引擎生图协议（Doubao Seedream）
 *
 * 端点: POST {baseUrl}/images/generations
 * 支持异步轮询（通过 taskId）
 *
 * 请求体格式:
 * {
 *   "model": "doubao-seedream-3-0-t2i-250415",
 *   "prompt": "提示词",
 *   "n": 1,
 *   "size": 宽高比例,
 *   "resolution": 清晰度空格后的部分（小写）,
 *   "response_format": "url",
 *   "image": [data URI...]（仅有参考图时）
 * }
 *
 * 异步任务轮询端点: GET {baseUrl}/images/generations/{taskId}
 */
class DoubaoArkProtocol : ImageGenProtocol {

    companion object {
        private const val TAG = "DoubaoProtocol"
        private const val POLL_INTERVAL_MS = 1000L
        /**
         * The polling loop uses this as a count of attempts, not as seconds, so the wall-clock
         * limit is about 300 intervals plus the time each request takes.
         */
        private const val POLL_TIMEOUT_SECONDS = 300  // 最多轮询次数
    }

    /**
     * Every diagnostic line goes to Logcat and, when a callback is given, to the caller with a
     * timestamp prefix, so the caller sees the same trace as Logcat.
     */
    private fun log(onLog: ((String) -> Unit)?, tag: String, msg: String) {
        Log.d(tag, msg)
        onLog?.invoke("[${ts()}] $msg")
    }

    /**
     * A new formatter is built on each call, so concurrent calls never share SimpleDateFormat
     * state.
     */
    private fun ts() = java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.getDefault()).format(java.util.Date())

    /**
     * All network and file I/O runs on Dispatchers.IO; every exception inside is caught and
     * returned as Pair(false, message), so callers never see a throw.
     */
    override suspend fun generateImage(
        config: ApiConfig,
        prompt: String,
        quality: String,
        resolution: String,
        aspectRatio: String,
        negativePrompt: String,
        referenceImages: List<File>,
        referenceStrength: Float,
        onLog: ((String) -> Unit)?
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        try {
            val baseUrl = normalizeUrl(config.baseUrl)
            val fullUrl = "${baseUrl}images/generations"
            val client = buildOkHttpClient(config.apiKey)

            // An empty selected model falls back to the fixed default model id.
            val model = config.selectedModel.ifEmpty { "doubao-seedream-3-0-t2i-250415" }

            // 诊断日志
            log(onLog, TAG, "=== 开始生图请求 ===")
            log(onLog, TAG, "端点: $fullUrl")
            log(onLog, TAG, "模型: $model")
            log(onLog, TAG, "比例: $aspectRatio  清晰度: $quality")
            log(onLog, TAG, "提示词: ${prompt.take(80)}${if (prompt.length > 80) "..." else ""}")

            // 取清晰度中第一个空格之后的部分（小写）作为 resolution 参数
            val resolutionParam = quality.substringAfter(" ").lowercase(Locale.ROOT)

            // size 直接传宽高比例
            val sizeRatio = aspectRatio

            // 构造请求体
            val body = JSONObject().apply {
                put("model", model)
                put("prompt", prompt)
                put("n", 1)
                put("size", sizeRatio)
                // The value is the lowercased text after the first space of quality, e.g. "Ultra
                // 2K" gives "2k"; with no space substringAfter returns the whole string, so "4K"
                // gives "4k".
                put("resolution", resolutionParam)
                put("response_format", "url")
                // The image field is only added when there are reference files; the whole file is
                // read into memory and base64-encoded, which grows the body by about a third per
                // image.
                if (referenceImages.isNotEmpty()) {
                    val refArray = JSONArray()
                    referenceImages.forEach { file ->
                        val bytes = file.readBytes()
                        // NO_WRAP keeps the base64 text on one line, so the data URI has no
                        // embedded newlines.
                        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                        // 按扩展名确定 MIME 类型，未知类型按 jpeg 处理
                        val mime = when (file.extension.lowercase(Locale.ROOT)) {
                            "gif" -> "image/gif"
                            "png" -> "image/png"
                            "webp" -> "image/webp"
                            else -> "image/jpeg"
                        }
                        refArray.put("data:$mime;base64,$b64")
                    }
                    put("image", refArray)
                }
            }

            log(onLog, TAG, "请求体: model=$model, size=$sizeRatio, resolution=$resolutionParam, 引用图片=${referenceImages.size}")
            log(onLog, TAG, "POST $fullUrl ...")

            val request = Request.Builder()
                .url(fullUrl)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()

            val response = client.newCall(request).execute()
            // An absent body becomes an empty string, so the logging and error parsing below work
            // on text and never on null.
            val responseBody = response.body?.string() ?: ""

            log(onLog, TAG, "响应 HTTP ${response.code}")
            log(onLog, TAG, "响应体: ${responseBody.take(300)}${if (responseBody.length > 300) "..." else ""}")

            if (!response.isSuccessful) {
                // The message comes from error.message when the body is a JSON object; if JSON
                // parsing throws, the first 150 characters of the raw body are used instead.
                val errorMsg = try {
                    JSONObject(responseBody).optJSONObject("error")?.optString("message")
                        ?: responseBody.take(150)
                } catch (_: Exception) {
                    responseBody.take(150)
                }
                log(onLog, TAG, "请求失败: $errorMsg")
                return@withContext Pair(false, "HTTP ${response.code}: $errorMsg")
            }

            // A 2xx body that is not valid JSON throws here and ends in the outer catch as a
            // failure.
            val json = JSONObject(responseBody)

            // 判断是同步结果还是异步任务
            val objectType = json.optString("object")
            // The reply shape decides the path: a generation.task object means the image is
            // produced later and must be fetched by id.
            if (objectType == "generation.task") {
                // 异步任务，返回 taskId，轮询获取结果
                val taskId = json.optString("id")
                if (taskId.isNullOrBlank()) {
                    log(onLog, TAG, "异步任务但未返回taskId")
                    return@withContext Pair(false, "未返回任务ID")
                }
                log(onLog, TAG, "异步任务，taskId=$taskId，开始轮询...")
                // The main client is passed along but polling builds and uses its own client.
                return@withContext pollTaskStatus(baseUrl, config.apiKey, taskId, client, onLog)
            }

            // 同步返回图片URL
            val imageUrl = json.optJSONArray("data")?.optJSONObject(0)?.optString("url")
            // The check for the literal text "null" also rejects a JSON null url, not only a
            // missing or blank one.
            if (!imageUrl.isNullOrBlank() && imageUrl != "null") {
                log(onLog, TAG, "同步图片URL: ${imageUrl.take(80)}")
                Pair(true, imageUrl)
            } else {
                log(onLog, TAG, "未找到图片URL，完整响应: ${responseBody.take(200)}")
                Pair(false, "未返回图片URL")
            }
        } catch (e: Exception) {
            Log.e(TAG, "生图失败", e)
            onLog?.invoke("[${ts()}] 异常: ${e.javaClass.simpleName}: ${e.message}")
            // A null exception message becomes a generic network-error text, so the caller always
            // gets a non-null string.
            Pair(false, e.message ?: "网络异常")
        }
    }

    /**
     * 轮询异步任务状态
     *
     * GET {baseUrl}/images/generations/{taskId}
     *
     * 任务状态:
     * - "completed" / "succeeded" → 成功，图片地址取 result.data[0].url
     * - "failed" / "error" → 失败，错误信息取 error.message
     * - 其他 → 继续等待
     */
    private suspend fun pollTaskStatus(
        baseUrl: String,
        apiKey: String,
        taskId: String,
        mainClient: OkHttpClient,
        onLog: ((String) -> Unit)?
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // 轮询专用 client：短超时 + 连接池不复用
        val pollClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val req = chain.request().newBuilder()
                    .header("Authorization", "Bearer $apiKey")
                    .header("Connection", "close")          // 强制每次新连接，不复用
                    .build()
                // Each poll request gets the bearer key and Connection: close, and with a pool
                // that keeps zero idle connections every poll opens a fresh connection.
                chain.proceed(req)
            }
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .connectionPool(okhttp3.ConnectionPool(0, 1, TimeUnit.SECONDS)) // 不保留连接
            .build()

        // The status URL reuses the normalized base, so it is the generation endpoint followed by
        // the task id.
        val statusUrl = "${baseUrl}images/generations/$taskId"
        log(onLog, TAG, "轮询端点: $statusUrl")

        // Counts completed attempts and numbers the log lines; the first request goes out only
        // after the initial one-second wait.
        var attempts = 0
        // 第一次轮询前先等1秒
        delay(1000)
        while (attempts < POLL_TIMEOUT_SECONDS) {
            attempts++
            try {
                val request = Request.Builder()
                    .url(statusUrl)
                    .get()
                    .build()

                val response = pollClient.newCall(request).execute()
                val body = response.body?.string() ?: ""

                // A non-2xx poll reply is only logged and the loop keeps going, so a short server
                // error does not end the task.
                if (!response.isSuccessful) {
                    log(onLog, TAG, "轮询 #$attempts HTTP ${response.code}")
                } else {
                    val json = JSONObject(body)
                    val status = json.optString("status")
                    // -1 marks a missing progress field, so the log omits the percentage rather
                    // than showing a false 0%.
                    val progress = json.optInt("progress", -1)
                    val progressStr = if (progress >= 0) " $progress%" else ""

                    log(onLog, TAG, "轮询 #$attempts 状态=$status$progressStr")

                    // Only the four listed statuses end the loop; any other status, including an
                    // empty one, keeps polling.
                    when (status) {
                        "completed", "succeeded" -> {
                            val imgUrl = json.optJSONObject("result")
                                ?.optJSONArray("data")?.optJSONObject(0)?.optString("url")
                            if (!imgUrl.isNullOrBlank() && imgUrl != "null") {
                                log(onLog, TAG, "任务完成! URL: ${imgUrl.take(80)}")
                                return@withContext Pair(true, imgUrl)
                            }
                            log(onLog, TAG, "任务完成但无URL，响应: ${body.take(200)}")
                            return@withContext Pair(false, "任务完成但未返回图片URL")
                        }
                        "failed", "error" -> {
                            val msg = json.optJSONObject("error")?.optString("message") ?: "任务失败"
                            log(onLog, TAG, "任务失败: $msg")
                            return@withContext Pair(false, msg)
                        }
                        // 其他状态 → 继续等待
                    }
                }
            } catch (e: Exception) {
                // Network errors and bad JSON on one poll are logged and that attempt is counted;
                // the loop goes on until the limit.
                log(onLog, TAG, "轮询 #$attempts 异常: ${e.message}")
            }
            // The wait is skipped after the last attempt, so the timeout is reported without an
            // extra second of delay.
            if (attempts < POLL_TIMEOUT_SECONDS) delay(POLL_INTERVAL_MS)
        }
        // Reached only when every attempt ended without a final status.
        log(onLog, TAG, "超时（${POLL_TIMEOUT_SECONDS}次轮询）")
        Pair(false, "生成超时，请重试")
    }

    private fun normalizeUrl(url: String): String {
        var u = url.trim()
        if (!u.endsWith("/")) u += "/"
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://$u"
        return u
    }

    /**
     * This client sets Authorization and Content-Type on every call and uses long read and write
     * timeouts for large uploads and slow synchronous generation.
     */
    private fun buildOkHttpClient(apiKey: String): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("Authorization", "Bearer $apiKey")
                        .header("Content-Type", "application/json")
                        .build()
                )
            }
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }
}
