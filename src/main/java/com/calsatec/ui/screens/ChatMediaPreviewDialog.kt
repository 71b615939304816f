package com.calsatec.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.calsatec.model.GeneratedImage
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.textPrimary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The in-app preview of a chat attachment (AttachmentPreviewAction and the input chips set it):
 * an image opens the fullscreen viewer; a video or an audio file plays in a player, a video
 * showing its first frame until playback draws.
 */
@Composable
internal fun ChatMediaPreviewDialog(attachment: UiChatAttachment, onDismiss: () -> Unit) {
    if (attachment.isImage) {
        val image = GeneratedImage(id = attachment.uri.toString(), url = attachment.uri.toString(), prompt = "", timestamp = 0L)
        FullscreenImageOverlay(
            request = FullscreenImageViewerRequest(listOf(image), 0, { emptyList() }, ChatMediaPreviewDialogNoOp),
            onDismiss = onDismiss,
            onSaveImage = ChatMediaPreviewDialogNoOp
        )
        return
    }
    val context = LocalContext.current
    val player = remember(attachment) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(attachment.uri))
            prepare()
        }
    }
    DisposableEffect(player) { ChatMediaPreviewDialogPlayerDispose(player) }
    val thumbnail by produceState<Uri?>(null, attachment) {
        if (attachment.isVideo) value = ChatAttachmentPreviewThumbnailUri(context, attachment)(this)
    }
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(0.94f), shape = RoundedCornerShape(8.dp), color = darkBackground2) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(attachment.resolvedName, Modifier.weight(1f), color = textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    TextButton(onClick = onDismiss) { Text("关闭") }
                }
                Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
                    thumbnail?.let { AsyncImage(it, null, Modifier.matchParentSize(), contentScale = ContentScale.Fit) }
                    AndroidView(
                        factory = ChatMediaPreviewPlayerFactory(player),
                        modifier = Modifier.matchParentSize(),
                        // A clear shutter lets the first frame show through until the video draws.
                        update = { it.setShutterBackgroundColor(android.graphics.Color.TRANSPARENT) }
                    )
                }
            }
        }
    }
}

/**
 * The first frame of a chat video as a JPEG in the cache, made once per attachment uri; null when
 * no frame can be read.
 */
internal suspend fun createOrGetChatVideoThumbnail(context: Context, attachment: UiChatAttachment): Uri? =
    withContext(Dispatchers.IO) {
        val file = File(context.cacheDir, "chat_video_thumbnails/${attachment.uri.toString().hashCode()}.jpg")
        if (file.isFile) return@withContext Uri.fromFile(file)
        runCatching {
            val retriever = MediaMetadataRetriever()
            try {
                if (attachment.isRemote) retriever.setDataSource(attachment.uri.toString(), emptyMap())
                else retriever.setDataSource(context, attachment.uri)
                val frame = retriever.getFrameAtTime(0) ?: return@runCatching null
                file.parentFile?.mkdirs()
                file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                Uri.fromFile(file)
            } finally {
                retriever.release()
            }
        }.getOrNull()
    }
