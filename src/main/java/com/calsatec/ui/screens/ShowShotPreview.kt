/*
 * Callback that wraps a shot's title and result video path in an EpisodeOutputVersion. It pairs
 * that with the shot in an OutputPreview and hands it to setPreview along with the state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.EpisodeOutputVersion
import com.calsatec.model.StoryboardShot

private class ShowShotPreview(
    private val shot: StoryboardShot,
    private val previewState: MutableState<OutputPreview?>,
) : () -> Unit {
    override fun invoke() {
        setPreview(
            previewState,
            OutputPreview(
                version = EpisodeOutputVersion(title = shot.title, videoPath = shot.resultVideoPath),
                shot = shot,
            ),
        )
    }
}
