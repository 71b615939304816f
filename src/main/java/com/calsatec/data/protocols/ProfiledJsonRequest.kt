/*
 * Sends one image-generation request as JSON built from a parameter profile, and returns a Pair of
 * a success flag and either an image reference, a TASK: id or an error message. Reference files
 * become base64 data URLs and ImageRequestCompiler builds the body. When the protocol has a
 * preferences manager, RemoteImageRelay is tried first; the body is posted directly with OkHttp
 * only if the relay reports itself unavailable, and a heartbeat coroutine runs during that post.
 * An IOException during the direct post counts as an unknown outcome, so ImageTaskRecovery
 * searches cloud task records instead of resubmitting.
 */
package com.calsatec.data.protocols

import android.util.Base64
import com.calsatec.data.ImageGenerationFailure
import com.calsatec.data.ImageRequestCompiler
import com.calsatec.data.ImageRequestInput
import com.calsatec.data.ImageTaskRecovery
import com.calsatec.data.RemoteImageRelay
import com.calsatec.model.ApiConfig
import com.calsatec.model.ImageModelParameterProfile
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun CoroutineScope.profiledJsonRequest(
    referenceImages: List<File>,
    profile: ImageModelParameterProfile,
    config: ApiConfig,
    prompt: String,
    quality: String,
    resolution: String,
    aspectRatio: String,
    negativePrompt: String,
    protocol: OpenAIProtocol,
    onLog: (String) -> Unit,
    url: String,
    client: OkHttpClient
): Pair<Boolean, String> {
                // Logs the failure and builds the user-facing text. When maybeSubmitted is true,
                // the fixed text warns that the cloud may still be generating and asks for
                // continue query rather than a resubmit, and submissionOutcomeUnknown wraps it so
                // it differs from a plain network error.
                fun submissionFailureMessage(throwable: Exception, maybeSubmitted: Boolean): String {
                    val message = if (maybeSubmitted) {
                        "提交连接中断，自动查询暂未找到结果。云端可能已经接收并继续生成，请使用任务列表中的“继续查询”，不要直接重提。"
                    } else {
                        protocol.networkErrorMessage(throwable, "自动适配图片请求失败")
                    }
                    protocol.log(onLog, "OpenAIProtocol", "自动适配请求网络异常: ${throwable.javaClass.simpleName}: $message")
                    return if (maybeSubmitted) ImageGenerationFailure.submissionOutcomeUnknown(message) else message
                }

                // Stays 0 until the direct post begins; the recovery step reads it to set where
                // its search starts.
                var submittedAtValue = 0L
                // Holds the IOException from the direct post. Every other path returns from inside
                // this try, so reaching the code after it means the post failed mid-flight.
                val submitFailure = try {
                    val paramsJson = try {
                        val images = referenceImages.map { file ->
                            val ext = file.extension.lowercase()
                            // Chosen from the lowercased extension: photo.PNG gives image/png,
                            // while gif or any unknown extension falls back to image/jpeg.
                            val mimeType = when (ext) { "png" -> "image/png"; "webp" -> "image/webp"; else -> "image/jpeg" }
                            val base64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                            "data:$mimeType;base64,$base64"
                        }
                        val compiled = ImageRequestCompiler.compile(
                            profile,
                            ImageRequestInput(
                                model = config.selectedModel,
                                prompt = prompt,
                                quality = quality,
                                resolution = resolution,
                                aspectRatio = aspectRatio,
                                negativePrompt = negativePrompt,
                                referenceImages = images,
                                imageCount = config.runtimeImageCount
                            )
                        )
                        // Parsing the compiled body here means a malformed body throws before
                        // anything is sent, and the outer catch reports it.
                        val logReqParams = JSONObject(compiled.body)
                        compiled.warnings.forEach { protocol.log(onLog, "OpenAIProtocol", "参数提醒: $it") }
                        protocol.log(onLog, "OpenAIProtocol", "自动适配 JSON 图片端点: POST $url")
                        protocol.log(onLog, "OpenAIProtocol", "实际参数: size=${compiled.size} aspect_ratio=${compiled.aspectRatio} quality=${compiled.quality ?: "未发送"} mode=${compiled.mode} images=${referenceImages.size}")
                        logReqParams
                    } catch (throwable: IOException) {
                        // Reading a reference file failed, so nothing was sent and no recovery is
                        // attempted.
                        return Pair(false, submissionFailureMessage(throwable, maybeSubmitted = false))
                    }
                    protocol.preferencesManager?.let { preferences ->
                        try {
                            val relay = RemoteImageRelay.submitAndWait(preferences, url, config.apiKey, paramsJson, onLog, config.runtimeBillingModelKey, config.runtimeImageCount, config.runtimeImageResolution)
                            // If the relay reports itself unavailable, control falls through to
                            // the direct post below.
                            if (relay.available) return relay.result
                        } catch (throwable: IOException) {
                            return Pair(false, submissionFailureMessage(throwable, maybeSubmitted = false))
                        }
                    }
                    // Launched in the current coroutine context so it runs alongside the blocking
                    // execute call; the finally block cancels it on every exit.
                    val heartbeatJob = CoroutineScope(currentCoroutineContext()).launch { heartbeat(onLog, protocol) }
                    try {
                        // Recorded just before execute, so recovery searches from the earliest
                        // moment the server could have received the request.
                        submittedAtValue = System.currentTimeMillis()
                        val response = client.newCall(
                            Request.Builder().url(url).post(paramsJson.toString().toRequestBody("application/json".toMediaType())).build()
                        ).execute()
                        response.use {
                            val body = response.body?.string().orEmpty()
                            protocol.log(onLog, "OpenAIProtocol", "自动适配响应 HTTP ${response.code}: ${body.take(300)}")
                            // A non-2xx status is a definite rejection, so this returns without
                            // recovery.
                            if (!response.isSuccessful) return Pair(false, "HTTP ${response.code}: ${protocol.extractErrorMessage(body)}")
                            val json = JSONObject(body)
                            val data = json.optJSONArray("data")
                            // A url in the first data entry takes priority; both blank values and
                            // the literal text null are rejected.
                            var imageUrl = data?.optJSONObject(0)?.optString("url")?.takeIf { it.isNotBlank() && it != "null" }
                            if (!imageUrl.isNullOrBlank()) return Pair(true, imageUrl)
                            val b64 = data?.optJSONObject(0)?.optString("b64_json")?.takeIf { it.isNotBlank() && it != "null" }
                            // Base64 output is always labelled image/png, whatever its real
                            // format.
                            if (!b64.isNullOrBlank()) return Pair(true, "data:image/png;base64,$b64")
                            // Tried in order: top-level task_id, top-level id, then task_id inside
                            // a data object; a data array yields no id at this step.
                            val taskId = json.optString("task_id").ifBlank { json.optString("id") }.ifBlank { json.optJSONObject("data")?.optString("task_id").orEmpty() }
                            // An asynchronous task is reported with false, and the TASK: prefix
                            // marks the second value as an id rather than an error message.
                            if (taskId.isNotBlank()) return Pair(false, "TASK:$taskId")
                            return Pair(false, "响应成功但未返回图片 URL 或 b64_json: ${body.take(180)}")
                        }
                    } catch (throwable: IOException) {
                        heartbeatJob.cancel()
                        throwable
                    } finally {
                        heartbeatJob.cancel()
                    }
                } catch (throwable: Exception) {
                    val message = protocol.networkErrorMessage(throwable, "自动适配图片请求失败")
                    protocol.log(onLog, "OpenAIProtocol", "自动适配请求异常: ${throwable.javaClass.simpleName}: $message")
                    return Pair(false, message)
                }

                // The request may already have reached the server, so look up the cloud task instead of resubmitting.
                protocol.log(onLog, "OpenAIProtocol", "提交连接中断，开始自动查询云端任务结果，不会重新提交")
                // Uses the recorded submission time, or the current time if it was never set.
                val fallbackSubmittedAt = if (submittedAtValue > 0L) submittedAtValue else System.currentTimeMillis()
                val recovered = ImageTaskRecovery.recover(config, prompt, fallbackSubmittedAt, onLog)
                if (recovered.first) {
                    protocol.log(onLog, "OpenAIProtocol", "已从云端任务记录找回生成图片")
                    return recovered
                }
                protocol.log(onLog, "OpenAIProtocol", "自动查询暂未找回结果: ${recovered.second}")
                // Recovery found nothing, so the original IOException is reported as an unknown
                // outcome.
                return Pair(false, submissionFailureMessage(submitFailure, maybeSubmitted = true))
}
