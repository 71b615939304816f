/*
 * Cleans up when the effect ends by releasing the player first and then any frame retriever held
 * in state.
 */
package com.calsatec.ui.screens

import android.media.MediaMetadataRetriever
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class VideoTrimDisposable(
    private val videoPlayer: ExoPlayer,
    private val frameRetrieverState: MutableState<MediaMetadataRetriever?>
) : DisposableEffectResult {
    override fun dispose() {
        videoPlayer.release()
        try {
            // A failing release is swallowed so dispose still completes; a null state value skips
            // the call.
            frameRetrieverState.value?.release()
        } catch (_: Exception) {
        }
    }
}
