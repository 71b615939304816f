package com.calsatec.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.calsatec.model.ChatVideoTransportProfile
import com.calsatec.model.ModelRuntimeStats
import com.calsatec.model.VideoModelRuntimeStats

class PreferencesManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object

    // ---- 模型运行状态学习 ----
    private fun modelRuntimeStatsKey(category: String, baseUrl: String, modelName: String): String {
        val key = "${category.lowercase()}|${baseUrl.lowercase().trimEnd(*charArrayOf())}|${modelName.lowercase()}"
        return "model_runtime_stats_" + key.hashCode()
    }

    fun getModelRuntimeStats(category: String, baseUrl: String, modelName: String): ModelRuntimeStats {
        if (baseUrl.isBlank() || modelName.isBlank()) return ModelRuntimeStats()
        val key = modelRuntimeStatsKey(category, baseUrl, modelName)
        val json = prefs.getString(key, null) ?: return ModelRuntimeStats()
        return runCatching { gson.fromJson(json, ModelRuntimeStats::class.java) }.getOrNull() ?: ModelRuntimeStats()
    }

    fun recordModelRuntimeResult(
        category: String,
        baseUrl: String,
        modelName: String,
        success: Boolean,
        protocol: String = "",
        endpoint: String = "",
        responseShape: String = "",
        error: String = "",
        durationMs: Long = 0L
    ) {
        if (baseUrl.isBlank() || modelName.isBlank()) return
        val old = getModelRuntimeStats(category, baseUrl, modelName)
        val now = System.currentTimeMillis()
        val nextDurations = if (success && durationMs > 0) {
            (old.durationSamplesMs + durationMs).takeLast(12)
        } else old.durationSamplesMs
        val next = if (success) old.copy(
            successCount = old.successCount + 1,
            lastSuccessAt = now,
            lastError = "",
            lastProtocol = protocol.ifBlank { old.lastProtocol },
            lastEndpoint = endpoint.ifBlank { old.lastEndpoint },
            lastResponseShape = responseShape.ifBlank { old.lastResponseShape },
            verifiedProtocols = (old.verifiedProtocols + protocol).filter { it.isNotBlank() }.distinct().takeLast(6),
            verifiedEndpoints = (old.verifiedEndpoints + endpoint).filter { it.isNotBlank() }.distinct().takeLast(8),
            updatedAt = now,
            durationSamplesMs = nextDurations
        ) else old.copy(
            failureCount = old.failureCount + 1,
            lastFailureAt = now,
            lastError = error.trim().take(400),
            lastProtocol = protocol.ifBlank { old.lastProtocol },
            lastEndpoint = endpoint.ifBlank { old.lastEndpoint },
            lastResponseShape = responseShape.ifBlank { old.lastResponseShape },
            updatedAt = now
        )
        prefs.edit().putString(modelRuntimeStatsKey(category, baseUrl, modelName), gson.toJson(next)).apply()
    }

    /** 根据同一接口、同一模型最近成功耗时估算生成时间；没有样本时才使用按类型的保守默认值。 */
    fun estimatedGenerationSeconds(category: String, baseUrl: String, modelName: String): Int {
        val samples = getModelRuntimeStats(category, baseUrl, modelName).durationSamplesMs.filter { it > 0 }
        if (samples.isEmpty()) return if (category.equals("image", true)) 90 else 0
        val sorted = samples.sorted()
        val median = if (sorted.size % 2 == 0) (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2 else sorted[sorted.size / 2]
        return ((median + 999) / 1000).toInt().coerceAtLeast(1)
    }

    private fun chatVideoTransportKey(baseUrl: String, modelName: String): String =
        "chat_video_transport_" + "${baseUrl.lowercase().trimEnd(*charArrayOf())}|${modelName.lowercase()}".hashCode()

    fun getChatVideoTransport(baseUrl: String, modelName: String): ChatVideoTransportProfile? {
        if (baseUrl.isBlank() || modelName.isBlank()) return null
        val json = prefs.getString(chatVideoTransportKey(baseUrl, modelName), null) ?: return null
        return runCatching { gson.fromJson(json, ChatVideoTransportProfile::class.java) }
            .getOrNull()
            ?.takeIf { it.family.isNotBlank() && it.endpoint.isNotBlank() }
    }

    fun saveChatVideoTransport(baseUrl: String, modelName: String, family: String, endpoint: String) {
        if (baseUrl.isBlank() || modelName.isBlank() || family.isBlank() || endpoint.isBlank()) return
        prefs.edit().putString(
            chatVideoTransportKey(baseUrl, modelName),
            gson.toJson(ChatVideoTransportProfile(family = family, endpoint = endpoint, updatedAt = System.currentTimeMillis()))
        ).apply()
    }

    fun clearChatVideoTransport(baseUrl: String, modelName: String) {
        prefs.edit().remove(chatVideoTransportKey(baseUrl, modelName)).apply()
    }

    // ---- 视频供应商真实执行路径学习 ----
    private fun videoRuntimeStatsKey(baseUrl: String, modelName: String): String {
        val key = "${baseUrl.lowercase().trimEnd(*charArrayOf())}|${modelName.lowercase()}"
        return "video_runtime_stats_" + key.hashCode()
    }

    fun getVideoModelRuntimeStats(baseUrl: String, modelName: String): VideoModelRuntimeStats {
        val key = videoRuntimeStatsKey(baseUrl, modelName)
        val json = prefs.getString(key, null) ?: return VideoModelRuntimeStats()
        return runCatching { gson.fromJson(json, VideoModelRuntimeStats::class.java) }.getOrNull()
            ?.let {
                it.copy(
                    lastError = it.lastError.orEmpty(),
                    lastEndpoint = it.lastEndpoint.orEmpty(),
                    lastResponseShape = it.lastResponseShape.orEmpty()
                )
            }
            ?: VideoModelRuntimeStats()
    }

    fun recordVideoModelResult(
        baseUrl: String,
        modelName: String,
        success: Boolean,
        error: String = "",
        durationMs: Long = 0L
    ) {
        if (baseUrl.isBlank() || modelName.isBlank()) return
        val old = getVideoModelRuntimeStats(baseUrl, modelName)
        val now = System.currentTimeMillis()
        val nextDurations = if (success && durationMs > 0) {
            (old.durationSamplesMs + durationMs).takeLast(12)
        } else old.durationSamplesMs
        val next = if (success) old.copy(
            successCount = old.successCount + 1,
            lastSuccessAt = now,
            lastError = "",
            durationSamplesMs = nextDurations
        ) else old.copy(
            failureCount = old.failureCount + 1,
            lastFailureAt = now,
            lastError = error.trim().take(300)
        )
        prefs.edit().putString(videoRuntimeStatsKey(baseUrl, modelName), gson.toJson(next)).apply()
    }

    /** 优先使用视频专属样本；没有样本时退回 video 类别的通用估算。 */
    fun estimatedVideoGenerationSeconds(baseUrl: String, modelName: String): Int {
        val samples = getVideoModelRuntimeStats(baseUrl, modelName).durationSamplesMs.filter { it > 0 }
        if (samples.isEmpty()) return estimatedGenerationSeconds("video", baseUrl, modelName)
        val sorted = samples.sorted()
        val median = if (sorted.size % 2 == 0) (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2 else sorted[sorted.size / 2]
        return ((median + 999) / 1000).toInt().coerceAtLeast(1)
    }

    fun recordVideoModelObservation(
        baseUrl: String,
        modelName: String,
        endpoint: String,
        responseShape: String
    ) {
        if (baseUrl.isBlank() || modelName.isBlank()) return
        val old = getVideoModelRuntimeStats(baseUrl, modelName)
        val next = old.copy(
            lastEndpoint = endpoint.trim().take(240),
            lastResponseShape = responseShape.trim().take(500),
            updatedAt = System.currentTimeMillis()
        )
        prefs.edit().putString(videoRuntimeStatsKey(baseUrl, modelName), gson.toJson(next)).apply()
    }

    /** 记录一次成功提交所用的参数组合（比例、分辨率、时长、输入模式、原生音频）。 */
    fun recordVideoModelCapabilitySuccess(
        baseUrl: String,
        modelName: String,
        ratio: String,
        resolution: String,
        durationSeconds: Int,
        inputModes: List<String>,
        nativeAudio: Boolean?
    ) {
        if (baseUrl.isBlank() || modelName.isBlank()) return
        val old = getVideoModelRuntimeStats(baseUrl, modelName)
        val nextRatios = (old.observedRatios + ratio).filter { it.isNotBlank() && it != "auto" }.distinct()
        val nextResolutions = (old.observedResolutions + resolution).filter { it.isNotBlank() && it != "auto" }.distinct()
        val nextDurations = (old.observedDurationsSeconds + durationSeconds).filter { it > 0 }.distinct().sorted()
        val nextInputModes = (old.observedInputModes + inputModes).filter { it.isNotBlank() }.distinct()
        val nextAudio = when {
            nativeAudio == true -> true
            else -> old.observedNativeAudio ?: nativeAudio
        }
        val next = old.copy(
            updatedAt = System.currentTimeMillis(),
            observedRatios = nextRatios,
            observedResolutions = nextResolutions,
            observedDurationsSeconds = nextDurations,
            observedInputModes = nextInputModes,
            observedNativeAudio = nextAudio
        )
        prefs.edit().putString(videoRuntimeStatsKey(baseUrl, modelName), gson.toJson(next)).apply()
    }

    // ---- 按供应商+模型名持久化的视频能力画像 ----
    private fun videoCapabilityProfileKey(baseUrl: String, modelName: String): String {
        val key = "${baseUrl.lowercase().trimEnd(*charArrayOf())}|${modelName.lowercase()}"
        return "video_capability_profile_" + key.hashCode()
    }
}
