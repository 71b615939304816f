/*
 * Lets the user cut a start–end range out of the video at sourceUri and receive the trimmed copy.
 * On open, an ExoPlayer is built and prepared for the uri. A LaunchedEffect loads the duration, a
 * frame retriever and the aspect ratio through loadVideoMetadata, sets the range to the whole clip
 * and decodes an opening frame. Dragging the RangeSlider stops preview playback, brings back the
 * still frame and fetches a new frame when the start moves. TrimPreview, TrimLaunchAction and
 * TrimButtonContent share these states, and VideoTrimDisposable builds the dispose step for the
 * player and the retriever.
 */
package com.calsatec.ui.screens

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.backgroundPrimary
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToLong

/**
 * Trims a reference video: a preview (TrimPreview) that shows the frame at the range start while
 * the range is dragged, a range slider, and 使用此片段, which hands the range to the trimmer
 * (TrimLaunchAction → trimVideoWithTimeout) and the trimmed file to onTrimmed.
 */
@Composable
internal fun VideoTrimDialog(sourceUri: Uri, onDismiss: () -> Unit, onTrimmed: (Uri) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays zero until metadata loads; while it is zero the slider is hidden and 使用此片段 is
    // disabled, so a video whose duration reads as 0 cannot be trimmed.
    val durationMs = remember { mutableStateOf(0L) }
    val trimStartMs = remember { mutableStateOf(0L) }
    val trimEndMs = remember { mutableStateOf(0L) }
    // 16:9 is the preview ratio until the video's real ratio is read.
    val videoAspectRatio = remember { mutableStateOf(16f / 9f) }
    // Held in state so the slider callback and the dispose step see the retriever set later, not
    // the null it starts as.
    val frameRetriever = remember { mutableStateOf<MediaMetadataRetriever?>(null) }
    val scrubFrame = remember { mutableStateOf<Bitmap?>(null) }
    // True means the preview shows scrubFrame instead of the live player; any slider change sets
    // it back to true.
    val showScrubFrame = remember { mutableStateOf(true) }
    val isPreviewing = remember { mutableStateOf(false) }
    val playbackPositionMs = remember { mutableStateOf(0L) }
    val isTrimming = remember { mutableStateOf(false) }
    val trimError = remember { mutableStateOf("") }
    // Keyed on sourceUri, so a new uri gets a new player; prepare starts loading at once, before
    // the dialog is drawn.
    val videoPlayer = remember(sourceUri) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(sourceUri))
            prepare()
        }
    }
    // Keyed on the player, so the dispose step runs for the old player when sourceUri changes as
    // well as when the dialog closes.
    DisposableEffect(videoPlayer) { VideoTrimDisposable(videoPlayer, frameRetriever) }
    LaunchedEffect(sourceUri) {
        // The three values come back in the order duration, retriever, aspect ratio.
        val (duration, retriever, aspectRatio) = loadVideoMetadata(context, sourceUri)
        frameRetriever.value = retriever
        videoAspectRatio.value = aspectRatio
        durationMs.value = duration
        trimStartMs.value = 0L
        // Each load resets the range to the whole clip; for a 12.5 s video that is 0 to 12500 ms.
        trimEndMs.value = duration
        // The opening frame stands in the preview until playback starts.
        scrubFrame.value = sourceUri.path?.let { path -> withContext(Dispatchers.IO) { extractFrameBitmap(path) } }
    }

    // Tapping outside or pressing back is ignored while a trim runs, so the dialog cannot be
    // closed that way mid-trim.
    Dialog(onDismissRequest = { if (!isTrimming.value) onDismiss() }) {
        Column(
            Modifier.fillMaxWidth().background(backgroundPrimary, RoundedCornerShape(16.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("裁剪视频", color = textPrimary, fontSize = 16.sp)
            BoxWithConstraints {
                TrimPreview(
                    maxPreviewHeight = 360.dp,
                    videoAspectRatio = videoAspectRatio,
                    videoPlayer = videoPlayer,
                    showScrubFrame = showScrubFrame,
                    scrubFrame = scrubFrame,
                    isPreviewing = isPreviewing,
                    trimStartMs = trimStartMs,
                    playbackPositionMs = playbackPositionMs
                )
            }
            // A duration of zero would give an empty value range, so the slider appears only once
            // a positive duration is known.
            if (durationMs.value > 0) {
                RangeSlider(
                    value = trimStartMs.value.toFloat()..trimEndMs.value.toFloat(),
                    onValueChange = { range ->
                        // Rounded, so a value the slider hands back unchanged leaves the range as it is.
                        val start = range.start.roundToLong()
                        val end = range.endInclusive.roundToLong()
                        if (start != trimStartMs.value || end != trimEndMs.value) {
                            // Any real change stops preview playback and returns to the still
                            // frame, so the preview matches the handles.
                            videoPlayer.playWhenReady = false
                            isPreviewing.value = false
                            showScrubFrame.value = true
                        }
                        if (start != trimStartMs.value) {
                            // Only a moved start fetches a new frame; moving just the end keeps
                            // the current one. Each change launches its own extraction, and
                            // whichever finishes last sets the frame.
                            frameRetriever.value?.let { retriever ->
                                scope.launch { extractVideoFrame(retriever, start)?.let { scrubFrame.value = it } }
                            }
                        }
                        trimStartMs.value = start
                        trimEndMs.value = end
                    },
                    valueRange = 0f..durationMs.value.toFloat()
                )
            }
            // Milliseconds are shown as seconds with one decimal place, so 12500 ms reads as 12.5.
            Text(
                "%.1f 秒 – %.1f 秒".format(trimStartMs.value / 1000f, trimEndMs.value / 1000f),
                color = textSecondary,
                fontSize = 12.sp
            )
            // A blank trimError means there is nothing to report.
            if (trimError.value.isNotBlank()) Text(trimError.value, color = accentRed, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Cancel is disabled during a trim, matching the outside-tap rule above.
                TextButton(onClick = onDismiss, enabled = !isTrimming.value) { Text("取消") }
                // TrimLaunchAction receives every state it needs to run the trim, flag progress
                // and record errors; the button works only when idle and the duration is known.
                Button(
                    onClick = TrimLaunchAction(scope, durationMs, trimEndMs, trimStartMs, context, onTrimmed, isTrimming, trimError, sourceUri),
                    enabled = !isTrimming.value && durationMs.value > 0
                ) { TrimButtonContent(isTrimming) }
            }
        }
    }
}
