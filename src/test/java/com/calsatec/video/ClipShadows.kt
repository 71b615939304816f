package com.calsatec.video

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** An MP4 file on disk (it opens with an "ftyp" box): its length in ms from the movie header. */
private fun mp4DurationMs(path: String): Long? {
    val bytes = runCatching { File(path).readBytes() }.getOrNull() ?: return null
    if (bytes.size < 8 || String(bytes, 4, 4, Charsets.ISO_8859_1) != "ftyp") return null
    val at = String(bytes, Charsets.ISO_8859_1).indexOf("mvhd").takeIf { it > 0 } ?: return 1000L
    fun int(offset: Int) = (0 until 4).fold(0L) { acc, i -> (acc shl 8) or (bytes[offset + i].toLong() and 0xff) }
    val timescale = int(at + 16)
    return if (timescale > 0) int(at + 20) * 1000 / timescale else 1000L
}

/** Robolectric's extractor knows only registered sources: an MP4 file gets one H.264 track. */
@Implements(MediaExtractor::class)
class ClipExtractorShadow : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        if (mp4DurationMs(path) != null) {
            addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 16, 16), ByteArray(1))
        }
        super.setDataSource(path)
    }
}

/** Robolectric's retriever knows only registered sources: an MP4 file gets its duration. */
@Implements(MediaMetadataRetriever::class)
class ClipRetrieverShadow : ShadowMediaMetadataRetriever() {
    @Implementation
    override fun setDataSource(path: String) {
        mp4DurationMs(path)?.let { addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, it.toString()) }
        super.setDataSource(path)
    }
}
