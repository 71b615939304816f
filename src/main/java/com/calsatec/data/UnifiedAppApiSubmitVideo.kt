/*
 * Submits one storyboard shot as a cloud video task. It looks up the chosen model in the server
 * catalog, checks the prompt, ratio, resolution, duration and reference files against that model's
 * limits, uploads the references, and posts a task request. Every failure, including each failed
 * require, becomes an unsuccessful VideoSubmitResult that carries the exception message.
 */
package com.calsatec.data

import com.calsatec.model.MotionApiConfig
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoReferenceAsset
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Validation runs in order, so the first failed check decides the error. The task is only created
 * after all checks and uploads succeed.
 */
internal suspend fun submitVideoResult(
    config: MotionApiConfig,
    preferences: PreferencesManager,
    shot: StoryboardShot,
    assets: List<VideoReferenceAsset>,
    onLog: (String) -> Unit,
    attemptId: String
): VideoSubmitResult = runCatching {
    require(config.serverManaged && config.id.isNotBlank()) { "当前模型不是网站后台托管模型" }
    // The catalog is fetched fresh on each call. A model that is no longer listed stops the
    // submission even when config is still saved locally.
    val model = UnifiedModelCatalog.fetch(preferences, "video").getOrThrow()
        .firstOrNull { it.id == config.id }
        ?: error("当前视频模型已停用，请刷新模型列表后重新选择")
    val ratioOptions = model.strings("aspectRatios", "ratios")
    val resolutionOptions = model.strings("resolutions")
    val durationOptions = model.strings("durationsSeconds").mapNotNull(String::toIntOrNull)
    val ratio = shot.ratio.trim()
    val resolution = shot.resolution.trim()
    val prompt = VideoGenerationProtocol.buildGenerationPrompt(shot).ifBlank { "" }
    requireVideoPromptLength(prompt, model.int("maxPromptLength"))
    // An empty option list means the model sets no limit. Ratio must match exactly, while
    // resolution ignores case, so "1080P" passes when the list has "1080p".
    require(ratioOptions.isEmpty() || ratio in ratioOptions) {
        "当前模型不支持比例 $ratio${ratioOptions.joinToString("")}"
    }
    require(resolutionOptions.isEmpty() || resolutionOptions.any { it.equals(resolution, ignoreCase = true) }) {
        "当前模型不支持分辨率 $resolution${resolutionOptions.joinToString("")}"
    }
    // The 2..30 range applies even when the model lists no durations. With options [5, 10], a
    // 5-second shot passes, while 1 or 31 fails whatever the options are.
    require(shot.durationSeconds in 2..30 && (durationOptions.isEmpty() || shot.durationSeconds in durationOptions)) {
        "当前模型不支持 ${shot.durationSeconds}${durationOptions.joinToString("")}"
    }
    // Only existing files, deduplicated by id (or by path when the id is blank).
    val localAssets = assets.filter { File(it.localPath).isFile }.distinctBy { it.id.ifBlank { it.localPath } }
    requireVideoReferenceTypes(
        localAssets.map { it.mimeType },
        model.boolean("supportsReferenceImages"),
        model.boolean("supportsReferenceVideos"),
        model.boolean("supportsReferenceAudios")
    )
    // A positive model value is capped, so 100 becomes 64. A value of 0 or less falls back to
    // videoReferenceLimit(config).
    val limit = model.int("maxReferenceAssets").takeIf { it > 0 }
        ?.coerceAtMost(64)
        ?: videoReferenceLimit(config)
    require(localAssets.size <= limit) { "当前模型最多使用 $limit" }
    val assetIds = if (localAssets.isEmpty()) {
        emptyList()
    } else {
        onLog("正在上传参考素材 0/${localAssets.size}")
        // Uploads get a semaphore with 3 permits and a shared counter starting at 0, which holds
        // the progress shown after the "0/n" message.
        coroutineScope { uploadVideoReferenceAssets(localAssets, Semaphore(3), preferences, AtomicInteger(0), onLog) }
    }
    onLog("参考素材上传完成：图片 ${localAssets.count { it.mimeType.startsWith("image/", true) }}${localAssets.count { it.mimeType.startsWith("video/", true) }}${localAssets.count { it.mimeType.startsWith("audio/", true) }}")
    val inputs = JSONObject()
        .put("aspectRatio", ratio)
        .put("resolution", resolution)
        .put("duration", shot.durationSeconds)
        .put("assetIds", JSONArray().also { array -> assetIds.forEach { array.put(it) } })
    val request = JSONObject()
        .put("kind", "video")
        .put("model_id", config.id)
        .put("prompt", prompt)
        .put("inputs", inputs)
    onLog("正在创建云端任务")
    // The key comes from attemptId, then shot.id, then the current nanoTime. The same attemptId
    // therefore produces the same key on every retry.
    val key = "android-video-${attemptId.ifBlank { shot.id.ifBlank { System.nanoTime().toString() } }}"
    val result = UnifiedAppApi.submitTask(preferences, request, key)
    onLog("已提交，等待生成")
    // The "huiyu-task:" prefix on taskId is the one that taskStatusResult strips again.
    VideoSubmitResult(
        success = true,
        taskId = "huiyu-task:${result.id}",
        pollUrl = "${preferences.remoteContentUrl.trimEnd(*charArrayOf())}/api/v1/tasks/${result.id}"
    )
}.getOrElse { VideoSubmitResult(false, error = it.message.orEmpty()) }
