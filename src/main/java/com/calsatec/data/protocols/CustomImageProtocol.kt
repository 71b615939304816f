/*
 * Sends an image-generation request to a configurable HTTP endpoint and returns a success flag
 * paired with either an image reference (an http(s) URL or a data:image URI) or an error message.
 * generateImage builds a JSON payload whose optional keys are switched on by the profile's request
 * fields through supports, then posts it. The response is either read directly by extractResult
 * or, if it carries a task ID from extractTaskId, handed to poll, which queries derived status
 * URLs until a result, a failure status or the round limit.
 */
package com.calsatec.data.protocols

import android.util.Base64
import com.calsatec.data.ImageGenProtocol
import com.calsatec.data.ImageGenerationFailure
import com.calsatec.data.PreferencesManager
import com.calsatec.model.ApiConfig
import com.calsatec.model.ImageModelParameterProfile
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 自定义异步生图协议：只必填一个生成端点；任务 ID 与结果 URL 由响应自动识别，状态查询地址由生成端点推导。
 */
class CustomImageProtocol(
    private val preferencesManager: PreferencesManager? = null
) : ImageGenProtocol {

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
        // Becomes true once the POST has returned. After that, an IOException (for example while
        // reading the body) is reported as an unknown submission outcome instead of a plain
        // network error.
        var outcomeUnknown = false
        try {
            val profile = config.runtimeImageProfile ?: ImageModelParameterProfile(config.selectedModel)
            val modelInfo = config.modelDetails.find { it.name.equals(config.selectedModel, true) }
            // Endpoint precedence is the profile's endpoint, then the apiEndpoint of the model
            // whose name matches case-insensitively, then the default path.
            val rawEndpoint = profile.endpoint.takeIf { it.isNotBlank() } ?: modelInfo?.apiEndpoint.orEmpty()
            val endpoint = rawEndpoint.ifBlank { "/v1/images/generations" }
            val requestUrl = resolveEndpoint(config.baseUrl, endpoint)
            // If the profile lists no fields, supports accepts every optional key below.
            val fields = profile.requestFields.map { it.lowercase() }.toSet()

            val payload = JSONObject().apply {
                put("model", config.selectedModel)
                put("prompt", prompt)
                // The image count is clamped, so 12 becomes 8 and 0 becomes 1.
                if (supports(fields, "n")) put("n", config.runtimeImageCount.coerceIn(1, 8))
                if (supports(fields, "size")) put("size", profile.generationSizeFor(aspectRatio, resolution, quality))
                if (supports(fields, "aspect_ratio")) put("aspect_ratio", profile.ratioValue(aspectRatio))
                if (supports(fields, "resolution")) put("resolution", profile.resolutionValue(resolution))
                if (supports(fields, "quality")) put("quality", profile.qualityValue(quality))
                if (negativePrompt.isNotBlank() && supports(fields, "negative_prompt")) {
                    put("negative_prompt", negativePrompt)
                }
                // Asking for URLs suits extractResult, though base64 answers are still handled
                // there.
                if (supports(fields, "response_format")) put("response_format", "url")
            }
            // Each file becomes a data URI, typed PNG for a .png extension and JPEG for anything
            // else. Only the first supported key receives the array, and with no listed fields
            // that key is "images". If none of the three keys is supported, the array is built but
            // not sent.
            if (referenceImages.isNotEmpty()) {
                val refs = JSONArray()
                referenceImages.forEach { file ->
                    val mime = if (file.extension.equals("png", true)) "image/png" else "image/jpeg"
                    val bytes = file.readBytes()
                    refs.put("data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
                }
                when {
                    supports(fields, "images") -> payload.put("images", refs)
                    supports(fields, "reference_images") -> payload.put("reference_images", refs)
                    supports(fields, "image_urls") -> payload.put("image_urls", refs)
                }
            }
            onLog?.invoke("自定义协议: POST $requestUrl")
            // Only key names are logged, so the prompt and image data stay out of the log.
            onLog?.invoke("自定义协议: 字段=${payload.keys().asSequence().joinToString(",")}")

            val okHttpClient = client(config.apiKey)
            val submitRequest = Request.Builder()
                .url(requestUrl)
                .post(payload.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val submitResponse = okHttpClient.newCall(submitRequest).execute()
            outcomeUnknown = true

            submitResponse.use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) return@use false to errorMessage(body)
                val json = runCatching { JSONObject(body) }.getOrNull()
                    ?: return@use false to "自定义协议返回不是有效 JSON"
                // A response that already holds an image ends the call here; otherwise it is
                // treated as an async task.
                extractResult(json)?.let { return@use true to it }
                val taskId = extractTaskId(json)
                if (taskId.isBlank()) return@use false to "请求成功但未找到图片结果或任务 ID"
                poll(client(config.apiKey), requestUrl, taskId, onLog)
            }
        } catch (e: IOException) {
            if (outcomeUnknown) {
                false to ImageGenerationFailure.submissionOutcomeUnknown(
                    "提交连接中断，云端可能已接收任务，请先查询任务记录"
                )
            } else false to (e.message ?: "自定义协议网络异常")
        } catch (e: Exception) {
            false to (e.message ?: "自定义协议请求失败")
        }
    }

    private suspend fun poll(client: OkHttpClient, generationUrl: String, taskId: String, onLog: ((String) -> Unit)?): Pair<Boolean, String> {
        val generationHttpUrl = generationUrl.toHttpUrlOrNull() ?: return false to "任务查询地址无效"
        val generationPath = generationHttpUrl.encodedPath
        val statusUrls = listOfNotNull(
            generationHttpUrl.newBuilder().encodedPath(
                generationPath.replace(Regex("/generate(s)?/?$"), "/status")
            ).query(null).addQueryParameter("task_id", taskId).build(),
            generationHttpUrl.newBuilder().encodedPath("/v1/tasks/$taskId").query(null).build()
        ).distinct()
        // At most 120 rounds with a 3 s wait before each, which is at least six minutes before the
        // timeout message.
        repeat(120) {
            delay(3_000)
            for (url in statusUrls) {
                try {
                    // A non-2xx or non-JSON reply just moves on to the next URL. The `return`
                    // statements inside use leave poll itself, because use is inline.
                    client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                        val body = response.body?.string().orEmpty()
                        if (!response.isSuccessful) return@use
                        val json = runCatching { JSONObject(body) }.getOrNull() ?: return@use
                        extractResult(json)?.let { return true to it }
                        // Only failed, error and cancelled stop polling. Any other or empty status
                        // keeps waiting.
                        val status = json.optString("status").ifBlank { json.optString("state") }.lowercase()
                        onLog?.invoke("自定义协议: 轮询 #${it + 1} ${status.ifBlank { "处理中" }}")
                        if (status in listOf("failed", "error", "cancelled")) return false to errorMessage(body)
                    }
                } catch (_: Throwable) {
                }
            }
        }
        return false to "生成超时，请稍后在任务记录中查看"
    }

    /**
     * Candidates are tried in order: top-level url, image_url, result_url, output_url, then
     * data[0].url and data[0].image_url. optString yields "" for a missing key, which fails the
     * prefix check. Next comes data[0].b64_json as a PNG data URI, then images[0].
     */
    private fun extractResult(json: JSONObject): String? {
        val data = json.optJSONArray("data")
        val candidates = listOf(
            json.optString("url"), json.optString("image_url"), json.optString("result_url"),
            json.optString("output_url"), data?.optJSONObject(0)?.optString("url"),
            data?.optJSONObject(0)?.optString("image_url")
        )
        for (candidate in candidates) {
            validResultOrNull(candidate)?.let { return it }
        }
        data?.optJSONObject(0)?.optString("b64_json")?.takeIf { it.isNotBlank() }?.let {
            return "data:image/png;base64,$it"
        }
        // A value starting with "http" or "data:image/" is returned unchanged. Any other non-blank
        // value is assumed to be raw base64 and wrapped as PNG. Blank gives null.
        return json.optJSONArray("images")?.optString(0)?.let { value ->
            if (value.startsWith("http", true) || value.startsWith("data:image/", true)) value
            else if (value.isNotBlank()) "data:image/png;base64,$value" else null
        }
    }

    private fun validResultOrNull(value: String?): String? {
        if (value == null) return null
        val starts = value.startsWith("http://", true) || value.startsWith("https://", true) ||
            value.startsWith("data:image/", true)
        return value.takeIf { starts }
    }

    /**
     * Precedence is task_id, taskId, id, then data.task_id. The result is blank when none is
     * present.
     */
    private fun extractTaskId(json: JSONObject): String =
        json.optString("task_id").ifBlank { json.optString("taskId") }
            .ifBlank { json.optString("id") }
            .ifBlank { json.optJSONObject("data")?.optString("task_id").orEmpty() }

    private fun resolveEndpoint(baseUrl: String, endpoint: String): String {
        if (endpoint.toHttpUrlOrNull() != null) return endpoint.toHttpUrl().toString()
        val base = baseUrl.trim().trimEnd('/').toHttpUrlOrNull()
            ?: throw IllegalArgumentException("Base URL 格式无效")
        val path = if (endpoint.startsWith("/")) endpoint else "/$endpoint"
        return base.resolve(path)?.toString() ?: throw IllegalArgumentException("自定义端点格式无效")
    }

    private fun client(apiKey: String) = OkHttpClient.Builder()
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().apply {
                // Set on every request, including the GET status polls.
                header("Content-Type", "application/json")
                // Without a key, no Authorization header is sent.
                if (apiKey.isNotBlank()) header("Authorization", "Bearer $apiKey")
            }.build())
        }
        .connectTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .readTimeout(600, TimeUnit.SECONDS)
        .build()

    /**
     * Precedence is error.message, detail, message, then the first 260 characters of the body. A
     * body that is not JSON also yields its first 260 characters.
     */
    private fun errorMessage(body: String): String = runCatching {
        val json = JSONObject(body)
        json.optJSONObject("error")?.optString("message").orEmpty()
            .ifBlank { json.optString("detail") }
            .ifBlank { json.optString("message") }
            .ifBlank { body.take(260) }
    }.getOrDefault(body.take(260))

    /**
     * The field name is lowercased to match the lowercased set, so "N" and "n" behave the same.
     */
    private fun supports(fields: Set<String>, field: String) =
        fields.isEmpty() || fields.contains(field.lowercase())
}
