/*
 * Lists the four audio modes, whose values are display strings, in option order.
 */
package com.calsatec.model

object VideoAudioMode {
    const val AUTO = "自动"
    const val NATIVE = "原生声音"
    const val AUDIO_API = "云端音频"
    const val SILENT = "无声"

    val options = listOf(AUTO, NATIVE, AUDIO_API, SILENT)
}
