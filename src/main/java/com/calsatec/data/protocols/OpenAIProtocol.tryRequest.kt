/*
 * Sends one JSON image-generation POST on the IO dispatcher, since execute() blocks, and turns the
 * reply into a Pair whose Boolean is true only when an image reference came back. The body carries
 * one of three quality settings. The reply is checked in a fixed order: HTTP failure, then an
 * asynchronous task marker returned as "TASK:<id>", then an image URL, then base64 data. Any
 * thrown exception is caught and returned as false with its message.
 */
package com.calsatec.data.protocols

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal suspend fun OpenAIProtocol.tryRequest(
    quality: String,
    useRatioFormat: Boolean,
    url: String,
    client: OkHttpClient,
    model: String,
    prompt: String,
    sizeParam: String,
    qualityValueOverride: String?,
    qualityFieldOverride: String?,
    onLog: ((String) -> Unit)?
): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    try {
        // Takes the text after the first space, so "HD 4K" gives "4k"; with no space,
        // substringAfter returns the whole string lowercased.
        val resValue = quality.substringAfter(" ").lowercase()
        val requestBody = JSONObject().apply {
            put("model", model)
            put("prompt", prompt)
            put("n", 1)
            put("size", sizeParam)
            // A quality value override wins over useRatioFormat. If only the value is given, the
            // field name falls back to "quality".
            if (qualityValueOverride != null) {
                put(qualityFieldOverride ?: "quality", qualityValueOverride)
                put("response_format", "url")
            } else if (useRatioFormat) {
                put("resolution", resValue)
                put("response_format", "url")
            } else {
                // Pixel mode sends only two tiers: any quality containing "4K" in any case becomes
                // "hd", everything else "standard".
                put("quality", if (quality.contains("4K", ignoreCase = true)) "hd" else "standard")
                put("response_format", "url")
            }
        }

        log(onLog, "OpenAIProtocol", "请求体[${if (useRatioFormat) "比例" else "像素"}]: $requestBody")

        val request = Request.Builder()
            .url(url)
            .post(requestBody.toString().toRequestBody("application/json".toMediaType()))
            .build()

        log(onLog, "OpenAIProtocol", "POST $url ...")
        val resp = client.newCall(request).execute()
        val body = resp.body?.string().orEmpty()

        log(onLog, "OpenAIProtocol", "响应 HTTP ${resp.code}")
        log(onLog, "OpenAIProtocol", "响应体: ${body.take(300)}${if (body.length > 300) "..." else ""}")

        if (!resp.isSuccessful) {
            // The caller gets the status code plus whatever message extractErrorMessage pulls out
            // of the error body.
            val err = extractErrorMessage(body)
            return@withContext Pair(false, "HTTP ${resp.code}: $err")
        }

        val json = JSONObject(body)
        val taskId = json.optString("id")
        // Matches any "object" value containing "task", not just an exact value.
        val isTask = json.optString("object").contains("task")

        // A task object, or an id without any data, means the image is generated asynchronously
        if (isTask || taskId.isNotBlank() && !json.has("data")) {
            log(onLog, "OpenAIProtocol", "检测到异步任务 id=$taskId")
            // This returns false but is not a failure; the "TASK:" prefix is what separates a
            // pending job id from an error text.
            return@withContext Pair(false, "TASK:$taskId")
        }

        val data = json.optJSONArray("data")?.optJSONObject(0)
        val imgUrl = data?.optString("url")
        // The literal text "null" is rejected as well as blank, so a JSON null field is treated as
        // missing.
        if (!imgUrl.isNullOrBlank() && imgUrl != "null") {
            log(onLog, "OpenAIProtocol", "同步图片URL: ${imgUrl.take(80)}")
            return@withContext Pair(true, imgUrl)
        }

        val b64 = json.optJSONArray("data")?.optJSONObject(0)?.optString("b64_json")
        if (!b64.isNullOrBlank() && b64 != "null") {
            log(onLog, "OpenAIProtocol", "同步Base64图片（${b64.length}字符）")
            // Raw base64 is wrapped as a PNG data URI whatever the real image format is.
            return@withContext Pair(true, "data:image/png;base64,$b64")
        }

        // A 2xx reply with neither url nor b64_json lands here, with the start of the body for
        // diagnosis.
        Pair(false, "响应成功但未找到图片URL: ${body.take(150)}")
    } catch (e: Exception) {
        onLog?.invoke("[${ts()}] 请求异常: ${e.javaClass.simpleName}: ${e.message}")
        // The message is used as the failure text, with a fixed fallback when the exception has
        // none.
        Pair(false, e.message ?: "请求失败")
    }
}
