/*
 * Binds one video to a delete callback, giving a no-argument function that passes that video on
 * each call.
 */
package com.calsatec.ui.screens

import com.calsatec.model.GeneratedVideo

private class VideoDeleteAction(
    private val onDelete: (GeneratedVideo) -> Unit,
    private val video: GeneratedVideo,
) : () -> Unit {
    override fun invoke() {
        onDelete(video)
    }
}
