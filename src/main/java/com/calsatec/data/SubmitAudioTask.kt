/*
 * Validates an audio request, nests voice, format and speed in an inputs object, and submits it as
 * an audio task. It then logs the model's display name, or the model id when that name is blank,
 * and returns any failure inside the Result.
 */
package com.calsatec.data

import org.json.JSONObject

suspend fun submitAudioTask(
    modelId: String,
    prompt: String,
    voiceId: String,
    format: String,
    speed: Float,
    preferences: PreferencesManager,
    requestId: String,
    onLog: (String) -> Unit
): Result<UnifiedAppApi.TaskState> = runCatching {
    require(modelId.isNotBlank()) { "音频模型 ID 无效" }
    require(prompt.isNotBlank()) { "请输入需要转换成语音的文字" }
    val inputs = JSONObject()
        .put("voiceId", voiceId)
        .put("format", format)
        .put("speed", speed)
    val body = JSONObject()
        .put("kind", "audio")
        .put("model_id", modelId)
        .put("prompt", prompt)
        .put("inputs", inputs)
    // The idempotency key is derived from requestId, as android-audio-<requestId>.
    val remote = UnifiedAppApi.submitTask(preferences, body, "android-audio-$requestId")
    onLog("${remote.modelDisplayName.ifBlank { modelId }} 音频任务已提交")
    remote
}
