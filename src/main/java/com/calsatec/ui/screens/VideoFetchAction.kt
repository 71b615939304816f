/*
 * Binds one video to a fetch callback, giving a no-argument function that passes that video on
 * each call.
 */
package com.calsatec.ui.screens

import com.calsatec.model.GeneratedVideo

private class VideoFetchAction(
    private val onFetch: (GeneratedVideo) -> Unit,
    private val video: GeneratedVideo,
) : () -> Unit {
    override fun invoke() {
        onFetch(video)
    }
}
