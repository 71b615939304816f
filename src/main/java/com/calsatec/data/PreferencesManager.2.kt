package com.calsatec.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calsatec.model.ApiConfig
import com.calsatec.model.BuiltInChatModelConfig
import com.calsatec.model.BuiltInImageModelConfig
import com.calsatec.model.DiscoveredModelInfo
import com.calsatec.model.ModelApiEndpoint
import com.calsatec.model.MotionApiConfig
import java.util.UUID

class PreferencesManager {
    private val gson = Gson()

    /**
     * Remote image configs are recognised three ways: the serverManaged flag, an id starting with
     * "builtin-image", or protocol "huiyu_unified". A local config matching any of these is
     * discarded too.
     */
    fun applyRemoteImageModels(models: List<BuiltInImageModelConfig>) {
        // 透传策略：清掉旧的远程配置,只保留本地用户自定义模型
        val kept = getApiConfigs().filter { config ->
            !config.serverManaged &&
                !config.id.startsWith("builtin-image", ignoreCase = true) &&
                !config.protocol.equals("huiyu_unified", ignoreCase = true)
        }
        val merged = kept + models.map { remote ->
            val apiFormat = remote.apiFormat.ifBlank { "openai_images_json" }
            // Blank apiFormat becomes "openai_images_json". Candidates put the primary endpoint
            // first, then are trimmed, stripped of blanks and deduplicated. For example, endpoint
            // " /a " with candidates ["/a", ""] yields a single "/a". Resolutions outside
            // 1024/2048/4096 and qualities outside auto/low/medium/high are dropped. The billing
            // key falls back to the id and is lowercased.
            ApiConfig(
                id = remote.id,
                name = remote.displayName,
                baseUrl = remote.baseUrl,
                apiKey = remote.apiKey,
                protocol = "image",
                type = "image",
                modelList = listOf(remote.modelName),
                currentModel = remote.modelName,
                chatApiFormat = remote.protocol,
                availableModels = listOf(remote.modelName),
                modelDetails = listOf(
                    DiscoveredModelInfo(
                        name = remote.modelName,
                        apiFormat = apiFormat,
                        endpoint = remote.endpoint,
                        endpointCandidates = (listOf(remote.endpoint) + remote.endpointCandidates)
                            .map { it.trim() }
                            .filter { it.isNotBlank() }
                            .distinct()
                            .map { endpointValue ->
                                ModelApiEndpoint(
                                    endpoint = endpointValue,
                                    apiFormat = remote.apiFormat.ifBlank { "openai_images_json" }
                                )
                            }
                    )
                ),
                billingModelKey = remote.billingModelKey.ifBlank { remote.id }.lowercase(),
                billingMode = remote.billingMode,
                creditsPerUse = remote.creditsPerUse,
                resolutionCredits = remote.resolutionCredits,
                priceConfigured = remote.priceConfigured,
                performanceBadges = remote.performanceBadges,
                builtInResolutions = remote.resolutions.filter { it in setOf(1024, 2048, 4096) }.distinct(),
                autoResolutionEnabled = remote.autoResolutionEnabled,
                builtInQualities = remote.qualities
                    .filter { it in setOf("auto", "low", "medium", "high") }
                    .distinct()
                    .distinct(),
                builtInAspectRatios = remote.aspectRatios,
                builtInSizes = remote.sizes,
                supportsReferenceImages = remote.supportsReferenceImages,
                serverManaged = remote.serverManaged
            )
        }
        // Save first so the selection check below runs against the merged list.
        saveApiConfigs(merged)

        val currentId = getCurrentImageApiId()
        val currentConfig = merged.firstOrNull { it.id == currentId }
        // Replace the image selection when it is blank, points at an id no longer in the list, or
        // is a local config while the server sent models. A local pick is therefore dropped
        // whenever the remote list is non-empty, unlike chat and video.
        val shouldReplaceSelection = currentId.isNullOrBlank() ||
            currentConfig == null ||
            models.isNotEmpty() && !currentConfig.serverManaged
        if (shouldReplaceSelection) {
            // Fallback order: first remote model, then first kept config of type "image", else
            // clear. saveCurrentImageApiId returns a non-null Unit, so the chain stops at the
            // first branch that runs.
            models.firstOrNull()?.let { saveCurrentImageApiId(it.id) }
                ?: kept.firstOrNull { it.type == "image" }?.let { saveCurrentImageApiId(it.id) }
                ?: clearCurrentImageApiId()
        }
    }

    fun applyRemoteChatModels(models: List<BuiltInChatModelConfig>) {
        // 透传策略：清掉旧的远程配置,只保留本地用户自定义模型
        val remoteIds = models.map { it.id }.filter { it.isNotBlank() }.toSet()
        // Local configs that share an id with a remote model are dropped, so the remote entry
        // replaces them. Blank remote ids are left out of remoteIds so they never match.
        val kept = getApiConfigs().filter { config ->
            !config.isServerManagedChatApi() && config.id !in remoteIds
        }
        // When remote ids repeat, distinctBy keeps the first one. Chat configs never store an API
        // key, and the display name doubles as the model name.
        val merged = kept + models.distinctBy { it.id }.mapNotNull { remote ->
                ApiConfig(
                    id = remote.id,
                    name = remote.displayName,
                    baseUrl = remote.baseUrl,
                    apiKey = "",
                    protocol = "huiyu_chat_relay",
                    type = "chat",
                    modelList = listOf(remote.displayName),
                    currentModel = remote.displayName,
                    chatApiFormat = "openai_standard",
                    availableModels = listOf(remote.displayName),
                    billingModelKey = remote.billingModelKey.ifBlank { remote.id }.lowercase(),
                    billingMode = "per_token",
                    priceConfigured = remote.priceConfigured,
                    supportsVision = remote.supportsVision,
                    builtInInputModes = remote.inputModes,
                    builtInReasoningLevels = remote.reasoningLevels.filter { it in setOf("auto", "low", "medium", "high", "xhigh") }.distinct().ifEmpty { listOf("auto") },
                    chatInputCreditsPerMillion = remote.inputCreditsPerMillion,
                    chatContextPriceTiers = remote.contextPriceTiers,
                    chatOutputCreditsPerMillion = remote.outputCreditsPerMillion,
                    chatCachedCreditsPerMillion = remote.cachedCreditsPerMillion,
                    chatReasoningCreditsPerMillion = remote.reasoningCreditsPerMillion,
                    chatMinimumCredits = remote.minimumCredits,
                    chatMaximumCredits = remote.maximumCredits,
                    chatMaxOutputTokens = remote.maxOutputTokens,
                    serverManaged = remote.serverManaged
                )
            }
        saveApiConfigs(merged)
        val currentId = getCurrentChatApiId()
        // An existing chat selection is kept whenever its id survives the merge, even if it is a
        // local config.
        if (!currentId.isNullOrBlank() && merged.any { it.id == currentId }) return
        models.firstOrNull()?.let { saveCurrentChatApiId(it.id) }
            ?: kept.firstOrNull { it.type == "chat" }?.let { saveCurrentChatApiId(it.id) }
            ?: clearCurrentChatApiId()
    }

    fun applyRemoteVideoModels(models: List<BuiltInVideoModelConfigRemote>) {
        // 透传策略：清掉旧的远程配置,只保留本地用户自定义模型
        val kept = getMotionApiConfigs().filter { config ->
            !config.serverManaged &&
                !config.id.startsWith("builtin-video", ignoreCase = true)
        }
        // Unlike image and chat, the video billing key is not lowercased. serverManaged comes from
        // provider being "huiyu_unified", not from a remote flag.
        val merged = kept + models.map { remote ->
            MotionApiConfig(
                id = remote.id,
                name = remote.displayName,
                baseUrl = remote.baseUrl,
                apiKey = "",
                apiFormat = remote.protocol,
                currentModel = remote.modelName,
                modelList = listOf(remote.modelName),
                billingModelKey = remote.billingModelKey.ifBlank { remote.id },
                billingMode = remote.billingMode,
                creditsPerSecond = remote.creditsPerSecond,
                resolutionCredits = remote.resolutionCredits,
                creditsPerUse = remote.creditsPerUse,
                priceConfigured = remote.priceConfigured,
                durationOptions = remote.ratios,
                builtInResolutions = remote.resolutions,
                builtInDurations = remote.durationsSeconds,
                builtInInputModes = remote.inputModes,
                supportsPromptOptimization = remote.supportsPromptOptimization,
                supportsReferenceImages = remote.supportsReferenceImages,
                supportsReferenceVideos = remote.supportsReferenceVideos,
                supportsReferenceAudios = remote.supportsReferenceAudios,
                maxReferenceImages = remote.maxReferenceImages,
                maxReferenceVideos = remote.maxReferenceVideos,
                maxReferenceAudios = remote.maxReferenceAudios,
                maxReferenceAssets = remote.maxReferenceAssets,
                maxPromptLength = remote.maxPromptLength,
                serverManaged = remote.provider.equals("huiyu_unified", ignoreCase = true),
                videoTokens = remote.videoTokens,
                performanceBadges = remote.performanceBadges
            )
        }
        saveMotionApiConfigs(merged)
        val currentId = getCurrentMotionApiId()
        if (!currentId.isNullOrBlank() && merged.any { it.id == currentId }) return
        // The video fallback takes the first kept config of any kind, with no type filter.
        models.firstOrNull()?.let { saveCurrentMotionApiId(it.id) }
            ?: kept.firstOrNull()?.let { saveCurrentMotionApiId(it.id) }
            ?: clearCurrentMotionApiId()
    }

    fun getApiConfigs(): List<ApiConfig> {
        val json = readEncryptedJson("api_configs_secure", "api_configs") ?: return emptyList()
        val type = object : TypeToken<List<ApiConfig>>() {}.type
        // A stored literal "null" trips the !! and, like malformed JSON, yields an empty list.
        // Gson can leave non-null fields null, so each field is defaulted. A missing id gets a new
        // random UUID on every read until the list is saved back. Configs with an empty baseUrl
        // are removed.
        val configs = try {
            gson.fromJson<List<ApiConfig>?>(json, type)!!
        } catch (_: Exception) {
            return emptyList()
        }
        // Gson bypasses Kotlin null-safety, so stored fields may still be null here
        return configs.map { config ->
                config.copy(
                    id = (config.id ?: "").ifEmpty { UUID.randomUUID().toString() },
                    name = config.name ?: "",
                    baseUrl = config.baseUrl ?: "",
                    apiKey = config.apiKey ?: "",
                    protocol = (config.protocol ?: "").ifEmpty { "chat" },
                    type = (config.type ?: "").ifEmpty { "chat" },
                    modelList = config.modelList ?: emptyList(),
                    availableModels = config.availableModels ?: emptyList(),
                    modelDetails = config.modelDetails ?: emptyList(),
                    billingModelKey = config.billingModelKey ?: "",
                    builtInResolutions = config.builtInResolutions ?: emptyList(),
                    builtInQualities = config.builtInQualities ?: emptyList(),
                    builtInReasoningLevels = config.builtInReasoningLevels ?: emptyList()
                )
            }
            .filter { it.baseUrl.isNotEmpty() }
    }
}
