/*
 * Submits one storyboard shot as a video task and turns any exception other than cancellation into
 * a failed VideoSubmitResult. Server-managed configs go to UnifiedAppApi and built-in relay
 * configs go to RemoteVideoRelay. Otherwise a selected model is required and the capability
 * profile is checked against that model. Reference assets are then reduced to existing local files
 * and sent through the toapis, Kling or generic protocol.
 */
package com.calsatec.data

import android.util.Log
import com.calsatec.model.ModelCapability
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoReferenceAsset
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun submitVideoTask(
    config: MotionApiConfig,
    preferences: PreferencesManager,
    shot: StoryboardShot,
    assets: List<VideoReferenceAsset>,
    attemptId: String,
    onLog: (String) -> Unit,
    capability: ModelCapability?,
    preferredEndpoint: String
): VideoSubmitResult {
    return try {
        if (config.serverManaged) {
            UnifiedAppApi.submitVideo(preferences, config, shot, assets, attemptId, onLog)
        } else if (VideoGenerationProtocol.isBuiltInRelayConfig(config)) {
            RemoteVideoRelay.submit(preferences, config, shot, assets, onLog)
        } else if (config.selectedModel.isBlank()) {
            VideoSubmitResult(
                false,
                error = "当前云端视频服务未选择模型"
            )
        } else {
            // A capability profile for another model is treated as stale and dropped.
            val matchedCapability = if (
                capability != null &&
                capability.id != "*" &&
                !capability.id.equals(config.selectedModel, ignoreCase = true) &&
                !capability.matches(config.selectedModel)
            ) {
                null
            } else {
                capability
            }
            // Assets whose local file is missing are dropped without any log entry.
            val imagesForVideo = assets.filter { File(it.localPath).exists() }
            val allowedVideoInputModes = setOf("reference_video", "video", "video2video", "video-to-video", "multimodal", "multi_modal")
            val inputModes = matchedCapability?.inputModes.orEmpty().map { it.trim().lowercase() }
            val hasReferenceVideo = imagesForVideo.any { it.mimeType.startsWith("video/", ignoreCase = true) }
            // Submission is blocked only when the matched profile lists input modes and none of
            // them allows video; an absent profile or an empty mode list lets the request through.
            if (hasReferenceVideo && matchedCapability != null && inputModes.isNotEmpty() && inputModes.none { it in allowedVideoInputModes }) {
                val message = "当前模型能力库未确认支持参考视频，已阻止提交以避免重复扣费；请选择支持参考视频的模型"
                onLog(message)
                return VideoSubmitResult(false, error = message, failureCategory = "model")
            }
            // A toapis base URL takes precedence, so a Kling provider on a toapis host is sent
            // through submitToApis.
            val isApis = config.baseUrl.contains("toapis.com", ignoreCase = true)
            val isKling = config.provider.equals("kling", ignoreCase = true) && !isApis
            // This is logged only when a profile was passed in but dropped because it belongs to
            // another model.
            if (capability != null && matchedCapability == null)
                onLog("检测到模型能力档案已过期，已切换为当前模型的通用适配")
            when {
                isApis -> VideoGenerationProtocol.submitToApis(config, shot, imagesForVideo, onLog)
                isKling -> VideoGenerationProtocol.submitKling(config, shot, imagesForVideo, onLog)
                else -> VideoGenerationProtocol.submitGeneric(config, shot, imagesForVideo, onLog, matchedCapability, preferredEndpoint)
            }
        }
    } catch (e: Exception) {
        // Rethrown so that cancelling the coroutine is not reported as a submit failure.
        if (e is CancellationException) throw e
        Log.e("CalsaTec-VideoGen", "submit failed", e)
        VideoSubmitResult(
            false,
            error = e.message ?: "视频任务提交异常"
        )
    }
}
