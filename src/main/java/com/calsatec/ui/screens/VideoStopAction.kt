/*
 * Binds one video to a stop callback, giving a no-argument function that passes that video on each
 * call.
 */
package com.calsatec.ui.screens

import com.calsatec.model.GeneratedVideo

private class VideoStopAction(
    private val onStop: (GeneratedVideo) -> Unit,
    private val video: GeneratedVideo,
) : () -> Unit {
    override fun invoke() {
        onStop(video)
    }
}
