/*
 * Lip-sync mode strings, their Chinese display labels, and an option order that starts with AUTO.
 */
package com.calsatec.model

object ShotLipSyncMode {
    const val OFF = "off"
    const val AUTO = "auto"
    const val NATIVE = "native"
    const val AUDIO_DRIVEN = "audio_driven"

    fun label(mode: String) =
        when (mode) {
            OFF -> "不处理口型"
            NATIVE -> "视频模型原生口型"
            AUDIO_DRIVEN -> "配音驱动口型"
            else -> "自动选择"
        }

    val options = listOf(AUTO, NATIVE, AUDIO_DRIVEN, OFF)
}
