/*
 * Builds a JSON image-generation body from the prompt, the settings and any reference images. It
 * hands that body to RemoteImageRelay.submitAndWait and returns the relay's (success, message)
 * pair. When there is no preferences manager, or the relay reports itself unavailable, it returns
 * failure with a fixed relay error text.
 */
package com.calsatec.data.protocols

import com.calsatec.data.RemoteImageRelay
import com.calsatec.model.ApiConfig
import java.io.File
import org.json.JSONObject

private const val TAG = "OpenAIProtocol"

internal suspend fun OpenAIProtocol.chatImageRelayRequest(aspectRatio: String, prompt: String, config: ApiConfig, quality: String, resolution: String, referenceImages: List<File>, onLog: (String) -> Unit, targetUrl: String): Pair<Boolean, String> {
    val relayErrorMessage = "服务端中继不可用"

    // 非自动、非正方形的画面比例额外写进提示词
    val relayPrompt = if (aspectRatio.isNotBlank() &&
        aspectRatio != "自动" && aspectRatio != "1:1"
    ) {
        "$prompt\n\n请严格按 $aspectRatio 画面比例输出图片，不要改成正方形。"
    } else prompt
    val body = JSONObject()
        .put("model", config.selectedModel)
        .put("prompt", relayPrompt)
        .put("quality", quality)
        .put("n", config.runtimeImageCount.coerceIn(1, 8))
    if (resolution.isNotBlank()) {
        body.put("resolution", resolution)
    }
    if (aspectRatio.isNotBlank()) {
        // "size" gets the ratio as given, including "自动" and "1:1", which are only left out of the
        // prompt wording.
        body.put("size", aspectRatio)
    }
    if (referenceImages.isNotEmpty()) {
        val arr = org.json.JSONArray()
        referenceImages.forEach { file ->
            val ext = file.extension.lowercase()
            // Any other extension, such as "jpg", "gif" or none, is labelled image/jpeg.
            val mime = when (ext) { "png" -> "image/png"; "webp" -> "image/webp"; else -> "image/jpeg" }
            // The whole file is read into memory; NO_WRAP keeps the base64 on one line so the data
            // URL contains no line breaks.
            arr.put("data:$mime;base64,${android.util.Base64.encodeToString(file.readBytes(), android.util.Base64.NO_WRAP)}")
        }
        body.put("images", arr)
    }

    log(onLog, TAG, "Chat 生图通过服务端中继提交: $targetUrl")

    // With no manager, this returns before any network work.
    val manager = preferencesManager ?: return Pair(false, relayErrorMessage)
    val attempt = RemoteImageRelay.submitAndWait(
        manager,
        targetUrl,
        config.apiKey,
        body,
        onLog,
        config.runtimeBillingModelKey,
        config.runtimeImageCount,
        config.runtimeImageResolution,
    )
    if (!attempt.available) {
        // A blank relay message is replaced with the generic text so the caller always gets a
        // reason.
        return Pair(false, attempt.result.second.ifBlank { relayErrorMessage })
    }
    return attempt.result
}
