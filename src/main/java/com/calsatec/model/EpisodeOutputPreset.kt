/*
 * String keys for episode output presets, listed in display order with their labels.
 */
package com.calsatec.model

/**
 * 单集成片输出模板。
 */
object EpisodeOutputPreset {
    const val PREVIEW = "preview"
    const val PUBLISH = "publish"
    const val SOCIAL = "social"

    val options = listOf(PREVIEW, SOCIAL, PUBLISH)

    /**
     * Any unrecognized value falls back to the publish label.
     */
    fun label(value: String): String = when (value) {
        PREVIEW -> "预览版"
        SOCIAL -> "平台版 1080p"
        else -> "发布版"
    }
}
