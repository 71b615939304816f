/*
 * Builds a JSON generation request that passes reference images as a URL array under a
 * caller-chosen field and posts it on the IO dispatcher. Size and quality are first translated
 * through the model's ModelCapabilityRegistry entry; when no quality mapping applies, a resolution
 * taken from the quality string is sent instead. A pending task yields (false, "TASK:<id>"), a URL
 * or base64 image yields true with that URL or a PNG data URI, and HTTP errors or exceptions yield
 * false with a message.
 */
package com.calsatec.data.protocols

import com.calsatec.model.ModelCapabilityRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun OpenAIProtocol.tryReferenceUrlRequest(
    model: String,
    prompt: String,
    aspectRatio: String,
    quality: String,
    onLog: (String) -> Unit,
    url: String,
    fieldName: String,
    imageUrls: List<String>,
    client: OkHttpClient
): Pair<Boolean, String> {
    return withContext(Dispatchers.IO) {
        try {
            // 解析分辨率：取 quality 中第一个空格之后的部分，为空时默认 "1K"
            val resolution = quality.substringAfter(" ").ifBlank { "1K" }

            // 从模型注册表获取 quality 参数映射和比例映射
            val caps = ModelCapabilityRegistry.getCapabilities(model)
            val mappedSize: String
            val mappedQuality: String?
            val qualityParameter: String
            // Mappings apply only when the model has at least one ratio or quality entry; an
            // unmapped ratio such as "16:9" passes through unchanged, while an unmapped quality
            // gives null and so the resolution branch below.
            if (caps != null && (caps.ratioValues.isNotEmpty() || caps.qualityValues.isNotEmpty())) {
                mappedSize = caps.ratioValues[aspectRatio] ?: aspectRatio
                mappedQuality = caps.qualityValues[quality]
                qualityParameter = caps.qualityParameter
            } else {
                mappedSize = aspectRatio
                mappedQuality = null
                qualityParameter = ""
            }

            val bodyJson = JSONObject()
            bodyJson.put("model", model)
            bodyJson.put("prompt", prompt)
            bodyJson.put("n", 1)
            bodyJson.put("size", mappedSize)
            // 使用注册表定义的 quality 参数名
            if (mappedQuality != null) {
                // A blank registry parameter name falls back to the plain "quality" key.
                val qParamName = if (qualityParameter.isNotBlank()) qualityParameter else "quality"
                bodyJson.put(qParamName, mappedQuality)
            } else {
                // 映射不到 quality 值时，使用 resolution 参数
                bodyJson.put("resolution", resolution.lowercase())
            }
            bodyJson.put("response_format", "url")

            // Gemini/Nano 模型额外在 metadata 中携带 resolution
            if (model.contains("gemini", ignoreCase = true) || model.contains("nano", ignoreCase = true)) {
                val metadata = JSONObject()
                metadata.put("resolution", resolution.uppercase())
                bodyJson.put("metadata", metadata)
            }

            // 添加参考图URL数组
            val imageUrlsJson = JSONArray()
            imageUrls.forEach { imageUrlsJson.put(it) }
            // An empty list still writes an empty array under fieldName.
            bodyJson.put(fieldName, imageUrlsJson)

            log(onLog, "OpenAIProtocol", "POST $url，参考字段=$fieldName，图片=${imageUrls.size}，size=$mappedSize，quality=${mappedQuality ?: resolution}")

            val mediaType = "application/json".toMediaType()
            val requestBody = bodyJson.toString().toRequestBody(mediaType)
            val request = Request.Builder().url(url).post(requestBody).build()
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""

            log(onLog, "OpenAIProtocol", "参考图生成响应 HTTP ${response.code}")
            log(onLog, "OpenAIProtocol", "响应体: ${body.take(300)}${if (body.length > 300) "..." else ""}")

            if (response.isSuccessful) {
                val json = JSONObject(body)

                // 检查是否为异步任务响应
                val taskId = json.optString("id").ifBlank { json.optString("task_id") }
                val status = json.optString("status")
                val statusLower = status.lowercase()
                val objectType = json.optString("object")

                // 检测是否为异步任务响应
                val isAsyncTask = if (taskId.isNotBlank()) {
                    objectType.contains("task") ||
                    statusLower in setOf("queued", "pending", "in_progress", "processing") ||
                    !json.has("data")
                } else {
                    false
                }

                if (isAsyncTask) {
                    log(onLog, "OpenAIProtocol", "参考图任务已创建: $taskId")
                    Pair(false, "TASK:$taskId")
                } else {
                    // 直接返回结果（同步模式）
                    val data = json.optJSONArray("data")?.optJSONObject(0)
                    val imgUrl = data?.optString("url")
                    if (imgUrl != null && imgUrl.isNotBlank() && imgUrl != "null") {
                        Pair(true, imgUrl)
                    } else {
                        val b64 = data?.optString("b64_json")
                        if (b64 != null && b64.isNotBlank() && b64 != "null") {
                            Pair(true, "data:image/png;base64,$b64")
                        } else {
                            Pair(false, "响应成功但未找到任务 ID 或图片 URL: ${body.take(150)}")
                        }
                    }
                }
            } else {
                // Non-2xx bodies are not parsed here; extractErrorMessage receives the raw text.
                Pair(false, "HTTP ${response.code}: ${extractErrorMessage(body)}")
            }
        } catch (e: Exception) {
            // Any exception, including invalid JSON on a 2xx reply, ends here and is returned as a
            // false Pair.
            val msg = networkErrorMessage(e, "参考图生成请求失败")
            log(onLog, "OpenAIProtocol", "参考图生成异常: ${e.javaClass.simpleName}: $msg")
            Pair(false, msg)
        }
    }
}
