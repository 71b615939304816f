/*
 * Works out which provider, protocol, submit path and poll path apply to a base URL and model,
 * plus warnings, by combining a capability manifest with host-name checks and fixed defaults. The
 * Context overload loads the manifest from CapabilityRepository and passes it to the manifest
 * overload. It then copies in runtime stats from PreferencesManager. In the manifest overload,
 * each field comes first from the model's capability entry and only then from weaker sources.
 */
package com.calsatec.data

import android.content.Context
import com.calsatec.model.CapabilityManifest
import com.calsatec.model.ModelCapabilityResolver
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ProviderDoctor {
    fun diagnose(
        context: Context,
        baseUrl: String,
        providerHint: String,
        modelName: String,
        category: String = "video",
        configuredProtocol: String = "",
    ): ProviderDiagnosis {
        val base = diagnose(
            manifest = CapabilityRepository.get(context).load(),
            baseUrl = baseUrl,
            providerHint = providerHint,
            modelName = modelName,
            category = category,
            configuredProtocol = configuredProtocol
        )
        // Runtime stats are looked up with the category as passed in, not the normalized one.
        return base.copy(
            runtimeStats = PreferencesManager(context).getModelRuntimeStats(category, baseUrl, modelName)
        )
    }
    fun diagnose(
        manifest: CapabilityManifest,
        baseUrl: String,
        providerHint: String,
        modelName: String,
        category: String = "video",
        configuredProtocol: String = "",
    ): ProviderDiagnosis {
        // For example, "Image" becomes "image", while "music" or an empty string becomes "video".
        val normalizedCategory = category.lowercase().takeIf {
            it in setOf("image", "video", "chat", "audio")
        } ?: "video"
        val provider = ModelCapabilityResolver.providerFor(manifest, baseUrl)
        val capability = ModelCapabilityResolver.find(manifest, baseUrl, modelName, normalizedCategory)
        val url = baseUrl.trim().toHttpUrlOrNull()
            val host = url?.host.orEmpty().lowercase()
        // A manifest provider id wins over host substrings, and host substrings win over the hint.
        // For example, a host containing "kling" with no manifest match yields "kling" whatever
        // the hint says.
        val providerId = when {
            provider?.id != null -> provider.id
            host.contains("toapis") -> "toapis"
            host.contains("kling") -> "kling"
            host.contains("volces") || host.contains("volcengine") || host.contains("ark") -> "doubao"
            providerHint.isNotBlank() && providerHint != "generic" -> providerHint
            else -> "generic"
        }
        // A hint-derived id other than the three listed gets the generic label.
        val providerName = provider?.name ?: when (providerId) {
            "doubao" -> "豆包 / 火山引擎"
            "kling" -> "可灵"
            "toapis" -> "云端兼容服务"
            else -> "通用 OpenAI 兼容服务"
        }
        // The final fallback never returns blank, so the protocol is always non-empty.
        val modelProtocol = capability?.protocolFamily.orEmpty()
            .ifBlank { configuredProtocol }
            .ifBlank { providerProtocol(provider?.protocols.orEmpty(), normalizedCategory) }
            .ifBlank { fallbackProtocol(providerId, normalizedCategory) }
        // The fallback path depends on modelProtocol, so it must be computed after it.
        val modelSubmitPath = capability?.request?.path.orEmpty()
            .ifBlank { capability?.endpoint?.submitPath.orEmpty() }
            .ifBlank { fallbackSubmitPath(normalizedCategory, modelProtocol) }
        // Takes the first non-blank candidate in the order response single, response list,
        // endpoint single, endpoint list; with none, the result is empty.
        val modelPollPath = sequenceOf(
            capability?.response?.pollPath,
            *(capability?.response?.pollPaths?.toTypedArray() ?: emptyArray()),
            capability?.endpoint?.pollPath,
            *(capability?.endpoint?.pollPaths?.toTypedArray() ?: emptyArray())
        ).filterNotNull().firstOrNull { it.isNotBlank() }.orEmpty()

        val warnings = buildList {
            if (baseUrl.toHttpUrlOrNull() == null) add("Base URL 格式无效")
            if (modelName.isBlank()) add("尚未选择模型，当前仅能诊断平台级协议")
            if (capability == null && modelName.isNotBlank()) add("模型尚未收录，将使用通用协议并根据响应自动适配")
            // Any non-null status other than "verified" warns, but a null status does not.
            if (capability?.status != null && capability.status != "verified") add("此模型档案尚未完成实测验证")
            if (normalizedCategory == "audio" && capability != null) {
                val voiceParameter = capability.parameters["voice"]
                val builtInVoices = voiceParameter?.values.orEmpty().isNotEmpty() || capability.voices.presets.isNotEmpty()
                if (!builtInVoices) {
                    add("能力库未内置音色，将自动查询云端音色服务")
                }
            }
        }

        // Confidence falls back to "medium" when only the provider is known, and to "unknown" when
        // neither is.
        return ProviderDiagnosis(
            category = normalizedCategory,
            providerId = providerId,
            providerName = providerName,
            protocol = modelProtocol,
            submitPath = modelSubmitPath,
            pollPath = modelPollPath,
            modelKnown = capability != null,
            capabilityVersion = manifest.version,
            confidence = capability?.confidence ?: if (provider != null) "medium" else "unknown",
            inputModes = capability?.inputModes ?: emptyList(),
            outputModes = capability?.outputModes ?: emptyList(),
            warnings = warnings
        )
    }

    /**
     * Any category other than image, audio or chat matches video keywords. For example, "chat"
     * with ["openai_responses"] returns that entry; with no match the result is empty, so the
     * caller's chain continues.
     */
    private fun providerProtocol(protocols: List<String>, category: String): String = protocols.firstOrNull { item ->
        when (category) {
            "image" -> item.contains("image", ignoreCase = true)
            "audio" -> item.contains("audio", ignoreCase = true) || item.contains("speech", ignoreCase = true) || item.contains("tts", ignoreCase = true)
            "chat" -> item.contains("chat", ignoreCase = true) || item.contains("response", ignoreCase = true) || item.contains("anthropic", ignoreCase = true) || item.contains("gemini", ignoreCase = true)
            else -> item.contains("video", ignoreCase = true) || item.contains("media", ignoreCase = true)
        }
    }.orEmpty()

    /**
     * Only video defaults depend on providerId.
     */
    private fun fallbackProtocol(providerId: String, category: String): String = when (category) {
        "image" -> "openai_images"
        "audio" -> "openai_speech / 自动探测"
        "chat" -> "openai_chat"
        else -> when (providerId) {
            "doubao" -> "ark_async_video"
            "kling" -> "kling_video"
            else -> "openai_video"
        }
    }

    /**
     * For example, protocol "openai_responses" gives /v1/responses.
     */
    private fun fallbackSubmitPath(category: String, protocol: String): String = when (category) {
        "image" -> "/v1/images/generations"
        "audio" -> "/v1/audio/speech"
        "chat" -> if (protocol.contains("response", ignoreCase = true)) "/v1/responses" else "/v1/chat/completions"
        else -> "/v1/videos/generations"
    }
}
