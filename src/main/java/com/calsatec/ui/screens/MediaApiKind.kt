/*
 * Lists the two media service kinds; each carries a display title, a tab label and a lowercase
 * model type.
 */
package com.calsatec.ui.screens

internal enum class MediaApiKind(val title: String, val tabLabel: String, val modelType: String) {
    VIDEO("视频", "🎬 视频服务", "video"),
    AUDIO("音频", "🎵 音频服务", "audio"),
}
