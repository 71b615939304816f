/*
 * Shows a black box holding a controller-less PlayerView, overlays a still scrub-frame bitmap
 * while showScrubFrame is set, and adds a play/pause button on top. Its height comes from the
 * available width and the video aspect ratio. The range-change handler raises showScrubFrame, and
 * pressing play clears it again. The button then plays from trimStartMs or pauses, and mirrors the
 * result into isPreviewing and playbackPositionMs.
 */
package com.calsatec.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

@Composable
internal fun BoxWithConstraintsScope.TrimPreview(
    minPreviewHeight: Dp = 210.dp,
    maxPreviewHeight: Dp,
    videoAspectRatio: MutableState<Float>,
    videoPlayer: ExoPlayer,
    showScrubFrame: MutableState<Boolean>,
    scrubFrame: MutableState<Bitmap?>,
    isPreviewing: MutableState<Boolean>,
    trimStartMs: MutableState<Long>,
    playbackPositionMs: MutableState<Long>
) {
    // Example: a 360dp width at 16/9 gives 202.5dp, which is raised to the 210dp minimum, while
    // 9/16 gives 640dp, which is capped at maxPreviewHeight.
    val previewHeight = (maxWidth / videoAspectRatio.value)
        .coerceIn(minPreviewHeight, maxPreviewHeight)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(previewHeight)
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // factory builds the view once, and update reattaches videoPlayer on each recomposition so
        // the view always follows the passed instance.
        AndroidView(
            factory = {
                PlayerView(it).apply {
                    player = videoPlayer
                    useController = false
                    setShutterBackgroundColor(Color.Black.toArgb())
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { it.player = videoPlayer }
        )
        // Declared after the AndroidView so it draws over the video, and it appears only when the
        // flag is true and a bitmap exists.
        if (showScrubFrame.value) {
            scrubFrame.value?.let { frame ->
                Image(
                    bitmap = frame.asImageBitmap(),
                    contentDescription = "裁剪位置预览",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
        // Drawn last, so it sits above both the video and the scrub frame.
        FilledIconButton(
            onClick = {
                if (!videoPlayer.isPlaying) {
                    showScrubFrame.value = false
                    // Play always restarts from the trim start rather than resuming from where
                    // playback paused.
                    videoPlayer.seekTo(trimStartMs.value)
                    videoPlayer.playWhenReady = true
                } else {
                    // isPreviewing then copies playWhenReady, which is set right here, rather than
                    // isPlaying, which can lag while the player buffers after the seek.
                    videoPlayer.playWhenReady = false
                }
                isPreviewing.value = videoPlayer.playWhenReady
                playbackPositionMs.value = videoPlayer.currentPosition.coerceAtLeast(0L)
            },
            modifier = Modifier.size(52.dp),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = Color.Black.copy(alpha = 0.58f),
                contentColor = Color.White
            )
        ) {
            // The icon follows isPreviewing, not the player's live state.
            Icon(
                imageVector = if (isPreviewing.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (isPreviewing.value) "暂停预览" else "播放预览"
            )
        }
    }
}
