/*
 * Submits an image-generation task for a server-managed model. Each reference image is uploaded in
 * turn as a temporary asset, and the returned ids go into an inputs object. That object also gets
 * a composer prompt and any option that is not set to automatic. The request is then posted
 * through UnifiedAppApi.submitTask. runCatching turns any thrown exception into a failed Result,
 * and a success holds the returned id with a "huiyu-task:" prefix.
 */
package com.calsatec.data

import com.calsatec.model.ApiConfig
import com.calsatec.model.ImageGenerationTask
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun submitImageTask(
    config: ApiConfig,
    task: ImageGenerationTask,
    manager: PreferencesManager,
    onLog: (String) -> Unit
): Result<String> = runCatching {
    // When the model is not server-managed or its id is blank, this fails the Result before any
    // upload starts.
    if (!config.serverManaged || config.id.isBlank()) {
        throw IllegalArgumentException("当前模型不是网站后台托管模型")
    }
    val assetIds = JSONArray()
    // Uploads run one at a time in list order. The display name falls back to the file name when
    // the names list is null, shorter than the paths list, or holds a blank entry.
    task.referenceImagePaths.map(::File).forEachIndexed { index, file ->
        onLog("正在上传参考图片 ${index + 1}/${task.referenceImagePaths.size}")
        assetIds.put(
            UnifiedAppApi.uploadTemporaryAsset(
                manager,
                file,
                UnifiedAppApi.imageMimeType(file),
                task.referenceImageNames.orEmpty().getOrNull(index).orEmpty().ifBlank { file.name }
            )
        )
    }
    val quality = UnifiedAppApi.normalizeImageOption(task.quality)
    val resolution = UnifiedAppApi.normalizeImageResolution(task.resolution)
    val inputs = JSONObject().put("assetIds", assetIds).apply {
        // A non-blank composerPrompt is used as it is. The tag count comes only from
        // originalPrompt, so "@图1 和 @图片3" gives 3, and a blank originalPrompt gives 0.
        val composerPrompt = task.composerPrompt.orEmpty().ifBlank {
            val originalPrompt = task.originalPrompt.orEmpty().ifBlank { task.prompt }
            // Highest "@图片N" / "@图N" reference number found in the original prompt
            val imageTagCount = Regex("@(?:图片|图)(\\d+)")
                .findAll(task.originalPrompt.orEmpty())
                .mapNotNull { match -> match.groupValues.getOrNull(1)?.toIntOrNull() }
                .maxOrNull()
                ?: 0
            ImageComposerMetadata.promptForUploadedImages(originalPrompt, imageTagCount)
        }
        put("composerPrompt", composerPrompt)
        // Blank ratios and "自动" or "auto" in any letter case are left out of inputs, and quality
        // and resolution follow the same rule.
        if (task.ratio.trim().isNotBlank() && !task.ratio.trim().equals("自动", ignoreCase = true) &&
            !task.ratio.trim().equals("auto", ignoreCase = true)) {
            put("aspectRatio", task.ratio.trim())
        }
        if (quality.isNotBlank() && !quality.equals("auto", ignoreCase = true)) {
            put("quality", quality)
        }
        if (resolution.isNotBlank() && !resolution.equals("auto", ignoreCase = true)) {
            put("resolution", resolution)
        }
        if (task.negativePrompt.isNotBlank()) put("negativePrompt", task.negativePrompt)
    }
    val request = JSONObject()
        .put("kind", "image")
        .put("model_id", config.id)
        .put("prompt", task.prompt.ifBlank { "生成图片" })
        .put("inputs", inputs)
    // The idempotency key comes from the task id, so resubmitting the same task sends the same
    // key.
    val uploaded = UnifiedAppApi.submitTask(manager, request, "android-image-${task.id}")
    onLog("${uploaded.modelDisplayName.ifBlank { config.name }}任务已提交")
    "huiyu-task:${uploaded.id}"
}
