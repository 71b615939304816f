/*
 * Wraps image generation with at most one self-correcting retry. It merges the config's runtime
 * parameter profile with the profile stored for the same base URL and model, then generates
 * through a protocol built by ProtocolFactory. On failure it asks ImageEndpointAdaptation whether
 * the error points to another endpoint. If so, it rebuilds the config and protocol for that
 * endpoint and tries once more. The corrected profile is saved only when that retry succeeds.
 */
package com.calsatec.data

import com.calsatec.data.protocols.UnifiedMediaProtocol
import com.calsatec.model.ApiConfig
import com.calsatec.model.ImageModelParameterProfile
import java.io.File

class AdaptiveImageProtocol(private val preferencesManager: PreferencesManager) : ImageGenProtocol {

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
    ): Pair<Boolean, String> {
        val storedProfile = preferencesManager.getImageParameterProfile(config.baseUrl, config.selectedModel)
        val initialConfig = config.copy(runtimeImageProfile = mergeProfiles(config.runtimeImageProfile, storedProfile))
        var protocol = ProtocolFactory.createDirect(initialConfig, preferencesManager)
        var requestConfig = initialConfig
        // This is read before the first call so the error detector can compare its suggestion with
        // the endpoint actually used.
        val initialEndpoint = currentEndpoint(requestConfig, protocol)
        if (!storedProfile?.endpoint.isNullOrBlank()) {
            onLog?.invoke("自动适配：使用当前云端服务与模型已验证的端点")
        }

        val firstAttempt = protocol.generateImage(requestConfig, prompt, quality, resolution, aspectRatio, negativePrompt, referenceImages, referenceStrength, onLog)
        if (firstAttempt.first) return firstAttempt

        // If no endpoint mismatch is recognised, the first failure is returned as is and there is
        // no retry.
        val adaptation = ImageEndpointAdaptation.detect(firstAttempt.second, initialEndpoint) ?: return firstAttempt
        // The source tags are joined with " + ", skipping blanks and duplicates; a source of "x"
        // becomes "x + 错误反馈自动适配".
        val updatedProfile = (requestConfig.runtimeImageProfile ?: ImageModelParameterProfile(modelName = config.selectedModel)).copy(
            modelName = config.selectedModel,
            endpoint = adaptation.endpoint,
            apiFormat = adaptation.apiFormat,
            source = listOf(requestConfig.runtimeImageProfile?.source.orEmpty(), "错误反馈自动适配").filter { it.isNotBlank() }.distinct().joinToString(" + ")
        )
        requestConfig = config.copy(runtimeImageProfile = updatedProfile)
        protocol = ProtocolFactory.createDirect(requestConfig, preferencesManager)
        onLog?.invoke("自动识别到端点协议不匹配，切换为 ${adaptation.endpoint}")
        onLog?.invoke("本次仅进行一次协议修正重试")

        val retryResult = protocol.generateImage(requestConfig, prompt, quality, resolution, aspectRatio, negativePrompt, referenceImages, referenceStrength, onLog)
        if (retryResult.first) {
            // Saving only after a success keeps an unverified endpoint out of later requests for
            // this service and model.
            preferencesManager.saveImageParameterProfile(config.baseUrl, config.selectedModel, updatedProfile)
            onLog?.invoke("自动适配成功，已记住当前云端服务与模型的协议")
        }
        return retryResult
    }

    /**
     * The first non-blank value wins: the profile endpoint, then the model's apiEndpoint, then its
     * first listed endpoint. Otherwise a default path is used that depends on the protocol type.
     */
    private fun currentEndpoint(config: ApiConfig, protocol: ImageGenProtocol): String {
        val modelDetail = config.modelDetails.firstOrNull { it.name.equals(config.selectedModel, ignoreCase = true) }
        return config.runtimeImageProfile?.endpoint
            ?.ifBlank { null }
            ?: modelDetail?.apiEndpoint?.ifBlank { null }
            ?: modelDetail?.apiEndpoints?.firstOrNull()?.endpoint?.ifBlank { null }
            ?: if (protocol is UnifiedMediaProtocol) "/v1/media/generate" else "/v1/images/generations"
    }

    /**
     * A runtime profile from the built-in library that has an endpoint and a format is returned
     * whole. Otherwise blank or empty runtime fields are filled from the stored profile. Reference
     * images count as supported if either profile says so.
     */
    private fun mergeProfiles(runtime: ImageModelParameterProfile?, stored: ImageModelParameterProfile?): ImageModelParameterProfile? {
        if (runtime == null) return stored
        if (stored == null) return runtime
        val runtimeIsAuthoritativePlatformProfile =
            runtime.source.orEmpty().contains("内置模型库") && !runtime.endpoint.isNullOrBlank() && !runtime.apiFormat.isNullOrBlank()
        if (runtimeIsAuthoritativePlatformProfile) return runtime

        return runtime.copy(
            endpoint = runtime.endpoint.ifBlank { stored.endpoint },
            apiFormat = runtime.apiFormat.ifBlank { stored.apiFormat },
            ratios = runtime.ratios.ifEmpty { stored.ratios },
            resolutions = runtime.resolutions.ifEmpty { stored.resolutions },
            qualities = runtime.qualities.ifEmpty { stored.qualities },
            sizeMatrix = runtime.sizeMatrix.ifEmpty { stored.sizeMatrix },
            requestFields = runtime.requestFields.ifEmpty { stored.requestFields },
            supportsReferenceImages = stored.supportsReferenceImages || runtime.supportsReferenceImages,
            source = runtime.source.ifBlank { stored.source }
        )
    }
}
