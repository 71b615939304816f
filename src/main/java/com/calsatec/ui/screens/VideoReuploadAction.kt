/*
 * Binds one video to a re-upload callback, giving a no-argument function that passes that video on
 * each call.
 */
package com.calsatec.ui.screens

import com.calsatec.model.GeneratedVideo

private class VideoReuploadAction(
    private val onReupload: (GeneratedVideo) -> Unit,
    private val video: GeneratedVideo,
) : () -> Unit {
    override fun invoke() {
        onReupload(video)
    }
}
