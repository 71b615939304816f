/*
 * Checks reference media MIME types against a model's per-type support and limits, and returns the
 * first error message, or null if all checks pass.
 */
package com.calsatec.data

fun referenceCompatibilityError(
    mediaTypes: List<String>,
    images: Boolean,
    videos: Boolean,
    audios: Boolean,
    imageLimit: Int = 0,
    videoLimit: Int = 0,
    audioLimit: Int = 0,
    totalLimit: Int = 0
): String? {
    listOf(
        Triple("图片", "image/", Pair(images, imageLimit)),
        Triple("视频", "video/", Pair(videos, videoLimit)),
        Triple("音频", "audio/", Pair(audios, audioLimit))
    ).forEach { (name, prefix, limit) ->
        val count = mediaTypes.count { it.startsWith(prefix, ignoreCase = true) }
        // Support is checked before the count, and a limit of zero or less means unlimited.
        if (count > 0 && !limit.first) return "当前模型不支持参考${name}，请移除该素材或切换模型后生成"
        if (limit.second > 0 && count > limit.second) {
            return "当前模型最多支持 ${limit.second} 个参考$name，请减少素材后生成"
        }
    }
    // The total is checked only after every type passes.
    return if (totalLimit > 0 && mediaTypes.size > totalLimit) {
        "当前模型最多使用 $totalLimit 个素材，请减少素材后生成"
    } else null
}
