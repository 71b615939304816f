/*
 * Binds one video to a play callback, giving a no-argument function that passes that video on each
 * call.
 */
package com.calsatec.ui.screens

import com.calsatec.model.GeneratedVideo

private class VideoPlayAction(
    private val onPlay: (GeneratedVideo) -> Unit,
    private val video: GeneratedVideo,
) : () -> Unit {
    override fun invoke() {
        onPlay(video)
    }
}
