/*
 * Sends an image-generation request as JSON to a configurable media endpoint and turns the reply
 * into a (success, message) pair, where the message is either a result URL or an error text.
 * generateImage moves the work onto the IO dispatcher and hands it to generateImageWorker. The
 * worker builds params from the runtime profile's mapped values and submits them through a client
 * from buildClient. It reads the reply with readSubmissionBody, which can return early once the
 * JSON already holds a URL or task id. When only a task id comes back, pollTask queries a status
 * endpoint and a /tasks fallback, and every stage uses the same extractors to recognise results in
 * varied reply shapes.
 */
package com.calsatec.data.protocols

import android.util.Log
import com.calsatec.data.ImageGenProtocol
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ApiConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class UnifiedMediaProtocol(
    private val preferencesManager: PreferencesManager? = null
) : ImageGenProtocol {

    companion object {
        /**
         * Cap on the buffered submission body: 32 * 1024 * 1024 = 33,554,432 bytes, past which
         * readSubmissionBody throws.
         */
        private const val MAX_SUBMISSION_RESPONSE_BYTES = 32 * 1024 * 1024
    }

    /**
     * A new SimpleDateFormat is built on every call because that class is not thread-safe and log
     * can run from several coroutines.
     */
    private fun currentTimestamp(): String {
        return SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
    }

    /**
     * Writes to logcat and, when a callback is given, passes the message with a wall-clock prefix
     * such as "[14:03:07.125] POST ...".
     */
    private fun log(onLog: ((String) -> Unit)?, message: String) {
        Log.d("UnifiedMedia", message)
        onLog?.invoke("[${currentTimestamp()}] $message")
    }

    /**
     * Runs on Dispatchers.IO because the worker makes blocking execute() calls and reads reference
     * files fully from disk.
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
        generateImageWorker(
            config = config,
            self = this@UnifiedMediaProtocol,
            resolution = resolution,
            quality = quality,
            aspectRatio = aspectRatio,
            onLog = onLog,
            negativePrompt = negativePrompt,
            referenceImages = referenceImages,
            prompt = prompt
        )
    }

    /**
     * Posts {model, prompt, params} to the profile's endpoint (default /v1/media/generate): the
     * result URL in the answer is the result, else its task id is polled.
     */
    private suspend fun generateImageWorker(
        config: ApiConfig,
        self: UnifiedMediaProtocol,
        resolution: String,
        quality: String,
        aspectRatio: String,
        onLog: ((String) -> Unit)?,
        negativePrompt: String,
        referenceImages: List<File>,
        prompt: String
    ): Pair<Boolean, String> = with(self) {
        // The ifBlank { null } turns a blank profile endpoint into null, so the elvis falls back
        // to /v1/media/generate.
        val profile = config.runtimeImageProfile
        val url = resolveEndpoint(config.baseUrl, profile?.endpoint?.ifBlank { null } ?: "/v1/media/generate")
        val model = config.selectedModel
        val params = JSONObject()
        // The profile may map the UI label to an API value; the key is left out when the value is
        // blank or an auto label, so "AUTO" sends no aspect_ratio.
        val ratio = profile?.ratioValue(aspectRatio) ?: aspectRatio
        if (ratio.isNotBlank() && ratio != "自动" && !ratio.equals("auto", true)) params.put("aspect_ratio", ratio)
        // The profile maps the value first, then gpt-image-2 models get case normalisation, e.g.
        // "2k" becomes "2K".
        val resolutionValue = normalizeResolutionValue(model, profile?.resolutionValue(resolution) ?: resolution)
        if (resolutionValue.isNotBlank()) params.put("resolution", resolutionValue)
        val qualityValue = profile?.qualityValue(quality) ?: quality
        if (qualityValue.isNotBlank()) params.put("quality", qualityValue)
        if (negativePrompt.isNotBlank()) params.put("negative_prompt", negativePrompt)
        if (referenceImages.isNotEmpty()) {
            // Each file is read whole into memory and sent as a data URL; a png extension in any
            // case is labelled image/png, and everything else is labelled jpeg.
            params.put("images", JSONArray(referenceImages.map { file ->
                "data:image/" + (if (file.extension.equals("png", true)) "png" else "jpeg") + ";base64," +
                    android.util.Base64.encodeToString(file.readBytes(), android.util.Base64.NO_WRAP)
            }))
        }
        val body = JSONObject().put("model", model).put("prompt", prompt).put("params", params)
        // A fresh client is built per request, so the API key comes from this config each time.
        val client = buildClient(config.apiKey)
        log(onLog, "POST $url")
        val request = Request.Builder().url(url)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        client.newCall(request).execute().use { response ->
            val text = readSubmissionBody(response, onLog)
            if (!response.isSuccessful) return false to "HTTP ${response.code}: ${errorMessage(text)}"
            // A 2xx reply that is not JSON is a failure, reported through errorMessage's
            // 260-character fallback.
            val json = runCatching { JSONObject(text) }.getOrNull() ?: return false to errorMessage(text)
            // A direct result URL wins over any task id in the same reply.
            extractResultUrl(json)?.let { return true to it }
            val taskId = extractTaskId(json)
            if (taskId.isBlank()) return false to (errorMessage(text).ifBlank { "云端未返回任务 ID" })
            // Polling reuses this client and derives its endpoints from the submission URL.
            return pollTask(client, url, taskId, onLog)
        }
    }

    /**
     * Polls at most 120 times with a 3 s delay before each attempt, so about six minutes of
     * waiting plus request time pass before it reports a timeout.
     */
    private suspend fun pollTask(
        client: OkHttpClient,
        generationUrl: String,
        taskId: String,
        onLog: ((String) -> Unit)?
    ): Pair<Boolean, String> {
        // The submission URL is parsed here first, which makes the later !! parses of the same
        // string non-null.
        val generationPath = generationUrl.toHttpUrlOrNull()?.encodedPath
            ?: return false to "任务查询地址无效"
        // For example, "/v1/media/generate" becomes "/v1/media/status", with any query replaced by
        // task_id; a path not ending in generate is kept unchanged.
        val statusPath = generationPath.replace(Regex("/generate/?$"), "/status")
        val statusEndpoint = generationUrl.toHttpUrlOrNull()!!
            .newBuilder()
            .encodedPath(statusPath)
            .query(null)
            .addQueryParameter("task_id", taskId)
            .build()
        // The greedy regex keeps the path up to its last /vN segment, so "/v1/media/generate"
        // gives "/v1/tasks/<id>"; without a version segment, "/v1" is used.
        val v1Endpoint = generationUrl.toHttpUrlOrNull()!!
            .newBuilder()
            .encodedPath((Regex("^(.*/v\\d+)(?:/.*)?$", RegexOption.IGNORE_CASE)
                .find(generationPath)?.groupValues?.getOrNull(1) ?: "")
                .ifBlank { "/v1" } + "/tasks/$taskId")
            .query(null)
            .build()
        // distinct drops the second endpoint when both build the same URL; the index only moves
        // forward, and only on a 404.
        val endpoints = listOf(statusEndpoint, v1Endpoint).distinct()
        var selectedEndpoint = 0

        log(onLog, "任务已创建: $taskId")
        log(onLog, "轮询端点: ${endpoints[selectedEndpoint]}")

        repeat(120) { index ->
            delay(3000)
            try {
                client.newCall(Request.Builder().url(endpoints[selectedEndpoint]).get().build()).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        log(onLog, "轮询 #${index + 1} HTTP ${response.code}")
                        // 返回 404 时切换到下一个备用查询端点
                        if (response.code == 404 && selectedEndpoint < endpoints.lastIndex) {
                            selectedEndpoint++
                            log(onLog, "当前查询端点不可用，自动切换为 ${endpoints[selectedEndpoint]}")
                        }
                        // Leaves only this attempt; the loop goes on to the next one.
                        return@use
                    }
                    // A success body that is not JSON is silently skipped but still uses up one
                    // attempt.
                    val json = runCatching { JSONObject(body) }.getOrNull()
                        ?: return@use
                    val resultUrl = extractResultUrl(json)
                    if (resultUrl != null) {
                        log(onLog, "任务完成，已获取图片 URL")
                        return true to resultUrl
                    }
                    val status = json.optString("status")
                        .ifBlank { json.optString("state") }
                        .ifBlank { json.optJSONObject("data")?.optString("status") ?: "" }
                        .lowercase()
                    val isFinal = json.optBoolean("is_final", false)
                    val progress = json.optInt("progress", -1)
                    val progressSuffix = if (progress >= 0) " ${progress}%" else ""
                    log(onLog, "轮询 #${index + 1}: ${status.ifBlank { "处理中" }}$progressSuffix")
                    // Fails on an explicit failure status, or on is_final with a non-success
                    // status, including a blank one; a "success" status without a URL keeps
                    // polling.
                    if (status in setOf("failed", "error", "cancelled") || (isFinal && status !in setOf("success", "succeeded", "completed"))) {
                        return false to (errorMessage(body).ifBlank { "生成任务失败" })
                    }
                }
            } catch (error: Exception) {
                // Network errors and timeouts are logged and polling continues, so a single failed
                // query does not end the task.
                log(onLog, "轮询 #${index + 1} 异常: ${error.message}")
            }
        }
        return false to "生成超时，请稍后在任务记录中查看结果"
    }

    // 边读边解析，一旦得到含结果地址或任务 ID 的完整 JSON 就提前返回
    private fun readSubmissionBody(response: Response, onLog: ((String) -> Unit)?): String {
        // With no body, an empty string goes back to the caller, which reports it as a failure.
        val source = response.body?.byteStream() ?: return ""
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)

        while (true) {
            // On a read error, text already buffered is still used if it parses as JSON with a URL
            // or task id; otherwise the error propagates.
            val read = try {
                source.read(buffer)
            } catch (error: IOException) {
                val partial = output.toString(Charsets.UTF_8.name())
                val json = runCatching { JSONObject(partial) }.getOrNull()
                if (json != null && (extractResultUrl(json) != null || extractTaskId(json).isNotBlank())) {
                    log(onLog, "响应连接提前结束，已从部分响应恢复任务信息")
                    return partial
                }
                throw error
            }
            if (read < 0) break

            output.write(buffer, 0, read)
            // The whole buffer is decoded and reparsed after every chunk, and parsing only
            // succeeds once it forms a complete JSON object.
            val partial = output.toString(Charsets.UTF_8.name())
            val json = runCatching { JSONObject(partial) }.getOrNull()
            if (json != null && (extractResultUrl(json) != null || extractTaskId(json).isNotBlank())) {
                log(onLog, "已提前识别到完整任务响应")
                return partial
            }
            // The size check runs after the early-return test, so a chunk that completes a
            // recognised JSON is returned even past the cap.
            if (output.size() > MAX_SUBMISSION_RESPONSE_BYTES) {
                throw IOException("云端提交响应过大，无法继续解析")
            }
        }

        // At end of stream the text is returned as is, even when it is not JSON; the caller
        // decides.
        return output.toString(Charsets.UTF_8.name())
    }

    private fun extractTaskId(json: JSONObject): String {
        // Top-level keys are checked before data's, and the first non-blank wins; optString also
        // turns a numeric id such as 42 into "42".
        return json.optString("task_id")
            .ifBlank { json.optString("taskId") }
            .ifBlank { json.optString("id") }
            .ifBlank { json.optJSONObject("data")?.optString("task_id") ?: "" }
            .ifBlank { json.optJSONObject("data")?.optString("taskId") ?: "" }
            .ifBlank { json.optJSONObject("data")?.optString("id") ?: "" }
    }

    private fun extractResultUrl(json: JSONObject): String? {
        // Fixed paths are tried in order, and the first value shaped like an http(s) or data:image
        // URL wins; otherwise the deep search runs.
        val candidates = listOf(
            json.optString("result_url"),
            json.optString("url"),
            json.optJSONObject("data")?.optString("result_url"),
            json.optJSONObject("data")?.optString("url"),
            json.optJSONObject("result")?.optString("url"),
            json.optJSONArray("data")?.optJSONObject(0)?.optString("url"),
            json.optJSONObject("result")
                ?.optJSONArray("data")
                ?.optJSONObject(0)
                ?.optString("url")
        )
        return candidates.firstOrNull { it.isImageResultValue() }
            ?: findResultUrlDeep(json)
    }

    private fun findResultUrlDeep(node: Any?, depth: Int = 0): String? {
        // Nesting deeper than eight levels is not searched, which also bounds the recursion.
        if (depth > 8) return null
        when (node) {
            is JSONObject -> {
                // Direct URL keys in an object are checked before any nested key is descended
                // into.
                val direct = listOf(
                    "result_url",
                    "output_url",
                    "image_url",
                    "file_url",
                    "url"
                ).map { node.optString(it) }.firstOrNull { it.isImageResultValue() }
                if (direct != null) return direct

                val nested = listOf(
                    "result",
                    "output",
                    "outputs",
                    "artifacts",
                    "images",
                    "data",
                    "response"
                )
                // Only these keys are descended into, so URLs under other keys are not found.
                for (key in nested) {
                    val value = findResultUrlDeep(node.opt(key), depth + 1)
                    if (value != null) return value
                }
            }
            is JSONArray -> {
                for (index in 0 until node.length()) {
                    val value = findResultUrlDeep(node.opt(index), depth + 1)
                    if (value != null) return value
                }
            }
            is String -> return node.takeIf { it.isImageResultValue() }
        }
        return null
    }

    private fun String?.isImageResultValue(): Boolean {
        // Trimming only affects the test: null counts as empty and fails, and the value is
        // returned untrimmed.
        val value = orEmpty().trim()
        return value.startsWith("https://", ignoreCase = true) ||
            value.startsWith("http://", ignoreCase = true) ||
            value.startsWith("data:image/", ignoreCase = true)
    }

    private fun normalizeResolutionValue(model: String, value: String): String {
        // Only model names containing gpt-image-2 are normalised; values such as "1024x1024" pass
        // through unchanged.
        if (!model.contains("gpt-image-2", ignoreCase = true)) return value
        return when (value.trim().lowercase()) {
            "1k" -> "1K"
            "2k" -> "2K"
            "4k" -> "4K"
            "auto" -> "auto"
            else -> value
        }
    }

    private fun errorMessage(body: String): String {
        // The order is error.message, then message, then error, then the first 260 characters; an
        // empty or non-JSON body throws and falls back to that excerpt.
        return try {
            val json = JSONObject(body)
            json.optJSONObject("error")?.optString("message")
                ?.ifBlank { null }
                ?: json.optString("message").ifBlank { json.optString("error") }.ifBlank { body.take(260) }
        } catch (error: Exception) {
            body.take(260)
        }
    }

    private fun resolveEndpoint(baseUrl: String, endpoint: String): String {
        // An absolute endpoint is used as given, ignoring the base URL.
        endpoint.toHttpUrlOrNull()?.let { return it.toString() }

        // These IllegalArgumentExceptions are not caught in the worker, so they propagate out of
        // generateImage.
        val base = baseUrl.trim().trimEnd('/').toHttpUrlOrNull()
            ?: throw IllegalArgumentException("Base URL 格式无效")
        val trimmedEndpoint = endpoint.trim()
        val resolved = when {
            trimmedEndpoint.startsWith("/") -> base.resolve(trimmedEndpoint)
            trimmedEndpoint.matches(Regex("v\\d+/.+", RegexOption.IGNORE_CASE)) ->
                base.newBuilder().encodedPath("/$trimmedEndpoint").query(null).build()
            else -> base.resolve(trimmedEndpoint)
        }
        return resolved?.toString() ?: throw IllegalArgumentException("生成端点格式无效")
    }

    private fun buildClient(apiKey: String): OkHttpClient {
        // Only HTTP/1.1 is used, and with zero idle connections pooled each call opens a new
        // connection. With retries off, a failed POST is not resent, and a call timeout of 0 means
        // no overall limit beyond the 600 s read timeout.
        return OkHttpClient.Builder()
            .addInterceptor(ApiKeyInterceptor(apiKey))
            .protocols(listOf(Protocol.HTTP_1_1))
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            .connectTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .readTimeout(600, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }
}
