/*
 * Checks video inputs against model limits: a reference-asset cap taken from config (32 with no
 * config, otherwise kept within 1..64), a prompt length limit counted in code points, and the
 * allowed reference MIME types. Both require functions throw IllegalArgumentException with a
 * user-facing message.
 */
package com.calsatec.data

import com.calsatec.model.MotionApiConfig

fun videoReferenceLimit(config: MotionApiConfig?): Int =
    when {
        config == null -> 32
        config.builtInVideoMaxReferenceAssets > 0 ->
            config.builtInVideoMaxReferenceAssets.coerceIn(1, 64)
        else -> {
            // Per-type maxima that are unset fall back to 9 images, 3 videos and 3 audios; for
            // example, images and videos supported with both maxima zero gives 12.
            val images = if (config.builtInVideoSupportsReferenceImages) config.builtInVideoMaxReferenceImages.takeIf { it > 0 } ?: 9 else 0
            val videos = if (config.builtInVideoSupportsReferenceVideos) config.builtInVideoMaxReferenceVideos.takeIf { it > 0 } ?: 3 else 0
            val audios = if (config.builtInVideoSupportsReferenceAudios) config.builtInVideoMaxReferenceAudios.takeIf { it > 0 } ?: 3 else 0
            (images + videos + audios).coerceIn(1, 64)
        }
    }

fun requireVideoPromptLength(prompt: String, configured: Int) {
    // A configured limit of zero or less means 10,000, and larger values are capped at 10,000.
    val limit = configured
        .takeIf { it > 0 }
        ?.coerceAtMost(10_000)
        ?: 10_000
    val charCount = prompt.codePointCount(0, prompt.length)
    require(charCount <= limit) {
        "当前模型提示词最多 $limit 字，当前 $charCount 字，请缩短后再生成"
    }
}

fun requireVideoReferenceTypes(
    mediaTypes: List<String>,
    images: Boolean,
    videos: Boolean,
    audios: Boolean
) {
    // Only the first disallowed type is reported, and any prefix other than image/, video/ or
    // audio/ always counts as unsupported.
    val unsupported = mediaTypes.firstOrNull { mediaType ->
        when {
            mediaType.startsWith("image/", ignoreCase = true) -> !images
            mediaType.startsWith("video/", ignoreCase = true) -> !videos
            mediaType.startsWith("audio/", ignoreCase = true) -> !audios
            else -> true
        }
    } ?: return
    val label = when {
        unsupported.startsWith("video/", ignoreCase = true) -> "视频"
        unsupported.startsWith("audio/", ignoreCase = true) -> "音频"
        unsupported.startsWith("image/", ignoreCase = true) -> "图片"
        else -> "文件"
    }
    throw IllegalArgumentException("当前模型不支持参考${label}，请移除该素材或切换模型后生成")
}
