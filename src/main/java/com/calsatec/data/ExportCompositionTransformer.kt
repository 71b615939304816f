/*
 * Builds and starts a Media3 transformer that exports a composition to a file, and links its
 * listener to a shared completion signal. Video is set to H.264 only when video is included, and
 * audio to AAC only when audio is included; otherwise the builder's defaults apply. The returned
 * transformer is already running, so the caller can hold it to poll progress or cancel it.
 */
package com.calsatec.data

import android.content.Context
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import kotlinx.coroutines.CompletableDeferred

internal class ExportCompositionTransformer(
    private val context: Context,
    private val includeVideo: Boolean,
    private val includeAudio: Boolean,
    private val completion: CompletableDeferred<Throwable?>,
    private val composition: Composition,
    private val output: File,
) {
    fun create(): Transformer {
        val builder = Transformer.Builder(context)
            .apply {
                if (includeVideo) setVideoMimeType(MimeTypes.VIDEO_H264)
                if (includeAudio) setAudioMimeType(MimeTypes.AUDIO_AAC)
            }
        // Completes with null on success, or with the export error on failure.
        val transformer = builder.addListener(
            object : Transformer.Listener {
                override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                    completion.complete(null)
                }

                override fun onError(
                    composition: Composition,
                    exportResult: ExportResult,
                    exportException: ExportException,
                ) {
                    // If the deferred was already completed, this call has no effect, so only the
                    // first outcome is kept.
                    completion.complete(exportException)
                }
            },
        ).build()
        transformer.start(composition, output.absolutePath)
        return transformer
    }
}
