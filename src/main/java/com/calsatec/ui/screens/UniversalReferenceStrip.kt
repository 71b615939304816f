/*
 * Shows the reference media of a built-in video model as one horizontal strip and loads small
 * previews for it. The strip merges the uploaded image, video and audio lists into a single
 * ordered list and hands each entry to the item helpers. It then appends one add slot per kind
 * that is supported and still under its cap. Removal callbacks receive the whole remaining list of
 * that kind, so the caller replaces its list instead of deleting one item. The suspend loader
 * reads a video's frame at time zero or a downsampled image, and yields null on any failure.
 */
package com.calsatec.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The reference strip of the built-in reference mode: the uploaded images, videos and audios in
 * upload order ([referenceUris]), then an add slot for each supported kind still under its cap.
 */
@Composable
internal fun UniversalReferenceStrip(
    referenceUris: List<Uri>,
    uploadedImageUris: List<Uri>,
    uploadedVideoUris: List<Uri>,
    uploadedAudioUris: List<Uri>,
    supportsImages: Boolean,
    supportsVideos: Boolean,
    supportsAudios: Boolean,
    canAdd: Boolean,
    maxImages: Int,
    maxVideos: Int,
    maxAudios: Int,
    onAddImage: () -> Unit,
    onAddVideo: () -> Unit,
    onAddAudio: () -> Unit,
    onPreviewReference: (Uri) -> Unit,
    onPreviewMedia: (Uri) -> Unit,
    onPreviewAudio: (Uri) -> Unit,
    onRemoveImages: (List<Uri>) -> Unit,
    onRemoveVideos: (List<Uri>) -> Unit,
    onRemoveAudios: (List<Uri>) -> Unit,
) {
    val context = LocalContext.current
    // Concatenation order is images, then videos, then audios; this order only matters for uploads
    // that do not appear in referenceUris.
    val uploaded = uploadedImageUris + uploadedVideoUris + uploadedAudioUris
    // Entries of referenceUris that are still uploaded come first, in their stored order, followed
    // by every uploaded URI; distinct keeps the first occurrence, so the stored order wins and a
    // URI no longer uploaded is dropped. Example: referenceUris [v1, i1], images [i1, i2], videos
    // [v1] gives [v1, i1] + [i1, i2, v1], which becomes [v1, i1, i2].
    val items = (referenceUris.filter { it in uploaded } + uploaded).distinct()
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(bottom = 8.dp)
    ) {
        // Keys combine the position and the URI. Each remove lambda passes that kind's list minus
        // the tapped URI, so removing i1 from [i1, i2] reports [i2].
        items(
            count = items.size,
            key = UniversalReferenceStripItemKey({ index, uri -> UniversalReferenceKey(index, uri as Uri) }, items),
            contentType = UniversalReferenceStripItemType(items),
            itemContent = { index -> UniversalReferenceStripItemContent(
                items = items,
                context = context,
                orderedUris = items,
                showVideoControls = supportsVideos,
                showAudioControls = supportsAudios,
                showImageControls = supportsImages,
                onPreviewAudio = onPreviewAudio,
                onPreviewVideo = onPreviewMedia,
                onPreviewImage = onPreviewReference,
                onRemoveVideo = { uri -> onRemoveVideos(uploadedVideoUris - uri) },
                onRemoveAudio = { uri -> onRemoveAudios(uploadedAudioUris - uri) },
                onRemoveImage = { uri -> onRemoveImages(uploadedImageUris - uri) },
            ).invoke(this, index) }
        )
        // canAdd hides every add slot at once. Otherwise a slot appears only while its kind is
        // supported and its count is below the cap, so a cap of 0 never shows it. The fixed string
        // keys keep each slot's identity stable as thumbnails come and go.
        if (canAdd) {
            if (supportsImages && uploadedImageUris.size < maxImages) item(key = "add_image", content = universalReferenceImageItem(onAddImage))
            if (supportsVideos && uploadedVideoUris.size < maxVideos) item(key = "add_video", content = universalReferenceVideoItem(onAddVideo))
            if (supportsAudios && uploadedAudioUris.size < maxAudios) item(key = "add_audio", content = universalReferenceAudioItem(onAddAudio))
        }
    }
}

/** An add slot of the strip, labelled with the kind it adds ([label]: 图片, 视频 or 音频). */
@Composable
internal fun UniversalReferenceAddSlot(label: String, onClick: () -> Unit) {
    // The 64dp size and 6dp corners match the thumbnail tile, so add slots line up with the media
    // entries.
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(cardBackground)
            .border(1.dp, cardBorder, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon's content description joins the add word with the label, so screen readers
            // announce which kind the slot adds.
            Icon(Icons.Default.Add, "添加$label", modifier = Modifier.size(19.dp), tint = textSecondary)
            Text(label, color = textTertiary, fontSize = 9.sp)
        }
    }
}

/** One entry of the strip: a thumbnail (a note for audio), its [label], and a remove button. */
@Composable
internal fun UniversalReferenceThumbnail(
    uri: Uri,
    label: String,
    isVideo: Boolean,
    isAudio: Boolean,
    onPreview: () -> Unit,
    onRemove: () -> Unit,
) {
    val context = LocalContext.current
    // The state starts at null and reloads whenever uri or isVideo changes. For audio no load
    // runs, so the value stays null and the tile keeps its note icon.
    val thumbnail by produceState<Bitmap?>(null, uri, isVideo) {
        if (!isAudio) value = UniversalReferenceThumbnailLoader(context, uri, isVideo).invoke(this)
    }
    Box(
        Modifier
            .size(64.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(cardBackground)
            .clickable(onClick = onPreview),
        contentAlignment = Alignment.Center
    ) {
        val bitmap = thumbnail
        // Without a bitmap, audio shows a music note, while images and videos show a play arrow
        // both during loading and after a failed load.
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), contentDescription = label, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Icon(
                if (isAudio) Icons.Default.MusicNote else Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = accentGreen
            )
        }
        // This 18dp badge with 9dp corners forms a circle in the top-end corner. Its own clickable
        // takes the tap, so pressing it removes the entry rather than opening the preview.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .size(18.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(Color.Black.copy(0.7f))
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.Close, contentDescription = "移除$label", modifier = Modifier.size(10.dp), tint = Color.White)
        }
        // The label banner sits at the bottom edge on one line, with its lower corners rounded
        // inside the tile's clip.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .clip(RoundedCornerShape(bottomStart = 4.dp, bottomEnd = 4.dp))
                .background(Color.Black.copy(0.6f))
        ) { Text(label, color = Color.White, fontSize = 9.sp, maxLines = 1, modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)) }
    }
}

/** A small preview of a reference: a video's first frame or a downsampled image; null when unreadable. */
internal suspend fun Context.loadReferenceMediaThumbnail(uri: Uri, isVideo: Boolean): Bitmap? = withContext(Dispatchers.IO) {
    // Both branches run inside runCatching, so a bad URI, a denied stream or a failed decode
    // becomes null through getOrNull instead of an exception.
    runCatching {
        if (isVideo) {
            // The retriever is released in finally, even when setDataSource throws.
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(this@loadReferenceMediaThumbnail, uri)
                // This call may itself return null when no frame can be read; that null is passed
                // through as the result.
                retriever.getFrameAtTime(0)
            } finally {
                retriever.release()
            }
        } else {
            // The first pass reads only the dimensions and allocates no pixels. On a failed decode
            // the sizes are -1, so the loop below never runs and sample stays 1.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            // The sample size doubles while the larger side divided by the next sample is still at
            // least 128, so the decoded larger side stays at or above 128. Example: 4000x3000
            // steps through 2, 4, 8 and 16 (4000/16 is 250), then stops because 4000/32 is 125,
            // giving about 250x187.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 128) sample *= 2
            // A second stream is opened because the first one was consumed by the bounds pass. If
            // the stream is null, the result is null.
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
        }
    }.getOrNull()
}
