/*
 * Puts a video back into processing at 0.97 progress with a fixed status message and the error
 * cleared, and copy keeps every other field.
 */
package com.calsatec.ui.screens

import com.calsatec.model.GeneratedVideo

internal object ResumingVideoMapper : (GeneratedVideo) -> GeneratedVideo {
    override fun invoke(current: GeneratedVideo): GeneratedVideo {
        return current.copy(
            status = "processing",
            progress = 0.97f,
            errorMessage = null,
            statusMessage = "正在恢复视频下载",
        )
    }
}
