/*
 * Sends a multipart image-edit POST on the IO dispatcher and turns the reply into a Pair whose
 * first value says whether an image came back. Text fields model, prompt and size go first, then
 * one file part per image. A successful reply is read as an async task (second value "TASK:<id>"),
 * an image URL, or base64 data wrapped as a PNG data URI. HTTP errors and thrown exceptions become
 * a false Pair carrying a message from extractErrorMessage or networkErrorMessage.
 */
package com.calsatec.data.protocols

import java.io.File
import java.net.URLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

internal suspend fun OpenAIProtocol.tryImageEditRequest(
    model: String,
    prompt: String,
    size: String,
    onLog: (String) -> Unit,
    url: String,
    imageField: String,
    images: List<File>,
    client: OkHttpClient
): Pair<Boolean, String> {
    // The blocking execute() and body read run on the IO dispatcher, and catching Exception turns
    // every failure, including unparsable JSON from JSONObject(body), into a false Pair instead of
    // a throw.
    return withContext(Dispatchers.IO) {
        try {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("model", model)
                .addFormDataPart("prompt", prompt)
                .addFormDataPart("size", size)

            images.forEach { image ->
                builder.addFormDataPart(
                    imageField,
                    image.name,
                    image.asRequestBody((URLConnection.guessContentTypeFromName(image.name) ?: "image/*").toMediaType())
                )
            }

            val requestBody = builder.build()
            log(onLog, "OpenAIProtocol", "POST $url，字段=$imageField，图片=${images.size}，size=$size")

            val request = Request.Builder().url(url).post(requestBody).build()
            val response = client.newCall(request).execute()
            // A missing body becomes "", which JSONObject rejects on a 2xx reply, so that case is
            // reported through the catch block.
            val body = response.body?.string() ?: ""

            log(onLog, "OpenAIProtocol", "图片编辑响应 HTTP ${response.code}")
            log(onLog, "OpenAIProtocol", "响应体: ${body.take(300)}${if (body.length > 300) "..." else ""}")

            if (response.isSuccessful) {
                val json = JSONObject(body)

                val taskId = json.optString("id")
                val objectType = json.optString("object")

                // Task checks run first, so an id with no data key counts as a pending task even
                // when object lacks "task". The first data entry's url wins over b64_json;
                // optString can return the text "null" for a JSON null, hence that extra test.
                when {
                    objectType.contains("task") -> Pair(false, "TASK:$taskId")
                    !taskId.isNullOrBlank() && !json.has("data") -> Pair(false, "TASK:$taskId")
                    json.optJSONArray("data")?.optJSONObject(0)?.optString("url")?.let {
                        it.isNotBlank() && it != "null"
                    } == true -> {
                        val imgUrl = json.optJSONArray("data")?.optJSONObject(0)?.optString("url")
                        Pair(true, imgUrl!!)
                    }
                    json.optJSONArray("data")?.optJSONObject(0)?.optString("b64_json")?.let {
                        it.isNotBlank() && it != "null"
                    } == true -> {
                        val b64 = json.optJSONArray("data")?.optJSONObject(0)?.optString("b64_json")
                        Pair(true, "data:image/png;base64,$b64")
                    }
                    else -> Pair(false, "响应成功但未找到图片URL: ${body.take(150)}")
                }
            } else {
                Pair(false, "HTTP ${response.code}: ${extractErrorMessage(body)}")
            }
        } catch (e: Exception) {
            val msg = networkErrorMessage(e, "图片编辑请求失败")
            log(onLog, "OpenAIProtocol", "图片编辑请求异常: ${e.javaClass.simpleName}: $msg")
            Pair(false, msg)
        }
    }
}
