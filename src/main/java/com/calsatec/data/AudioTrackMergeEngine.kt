/*
 * Concatenates dialogue audio files into one AAC .m4a with Media3 Transformer, optionally padding
 * each segment with generated silent WAV files. mergeWithPauses builds an ordered path list that
 * interleaves temporary silence files with segment paths, hands it to merge, then deletes the
 * silence files. merge validates the inputs, runs a single-sequence export on the main thread, and
 * bridges the listener callbacks into a suspending wait. Every outcome except coroutine
 * cancellation comes back as an AudioGenerateResult rather than an exception.
 */
package com.calsatec.data

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object AudioTrackMergeEngine {
    /**
     * Silence goes before and/or after each segment, in segment order, so pauses of 300 ms after
     * segment 0 and 200 ms before segment 1 produce two separate adjacent silence files.
     */
    suspend fun mergeWithPauses(
        context: Context,
        segments: List<AudioTrackSegment>,
        outputName: String
    ): AudioGenerateResult {
        val silenceFiles = mutableListOf<File>()
        val mergedInputs = mutableListOf<String>()
        segments.forEachIndexed { index, segment ->
            if (segment.pauseBeforeMs > 0) {
                val silence = createSilenceWav(context, segment.pauseBeforeMs, "before_$index")
                // If the silence file cannot be written, that pause is dropped and the merge
                // continues without it.
                if (silence != null) {
                    silenceFiles += silence
                    mergedInputs += silence.absolutePath
                }
            }
            mergedInputs += segment.path
            if (segment.pauseAfterMs > 0) {
                val silence = createSilenceWav(context, segment.pauseAfterMs, "after_$index")
                if (silence != null) {
                    silenceFiles += silence
                    mergedInputs += silence.absolutePath
                }
            }
        }
        return try {
            merge(context, mergedInputs, outputName)
        } finally {
            // Runs whether merge succeeds, fails or is cancelled; deletion errors are ignored.
            silenceFiles.forEach { file -> runCatching { file.delete() } }
        }
    }

    suspend fun merge(
        context: Context,
        inputPaths: List<String>,
        outputName: String
    ): AudioGenerateResult {
        // Missing or empty inputs are dropped here, so the size comparison below catches any bad
        // path.
        val files = inputPaths.map { File(it) }.filter { it.exists() && it.length() > 0L }
        if (files.size != inputPaths.size || files.isEmpty()) {
            return AudioGenerateResult(false, error = "部分对白音频文件不存在")
        }
        // A single valid input is returned as its own path, with no export and no .m4a produced.
        if (files.size == 1) return AudioGenerateResult(true, localPath = files.first().absolutePath)

        val outputDir = File(context.filesDir, "video_projects/audio").apply { mkdirs() }
        // Example: "scene 1!" becomes "scene_1_"; an empty name becomes "dialogue".
        val safeName = outputName.replace(Regex("[^A-Za-z0-9_-]"), "_").ifBlank { "dialogue" }
        // The millisecond timestamp keeps repeated merges with the same name from overwriting each
        // other.
        val outputFile = File(outputDir, "${safeName}_${System.currentTimeMillis()}.m4a")
        val items = files.map { file ->
            EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(file)))
                .setRemoveVideo(true)
                .build()
        }
        // One sequence plays the items back to back, which gives the concatenation.
        val composition = Composition.Builder(EditedMediaItemSequence.Builder(items).build()).build()
        // Completed with null on success or with the ExportException on error, so the caller can
        // await a single value.
        val completion = CompletableDeferred<Throwable?>()
        var transformer: Transformer? = null

        return try {
            // Transformer must be created and started on the main thread
            transformer = withContext(Dispatchers.Main) {
                val built = Transformer.Builder(context)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            completion.complete(null)
                        }

                        override fun onError(
                            composition: Composition,
                            exportResult: ExportResult,
                            exportException: ExportException
                        ) {
                            completion.complete(exportException)
                        }
                    })
                    .build()
                built.start(composition, outputFile.absolutePath)
                built
            }
            // The wait is capped at ten minutes.
            val error = withTimeout(10 * 60 * 1000L) { completion.await() }
            if (error != null) {
                outputFile.delete()
                AudioGenerateResult(false, error = error.message ?: "对白音频合成失败")
            } else if (!outputFile.exists() || outputFile.length() <= 0L) {
                AudioGenerateResult(false, error = "对白音频合成完成但没有生成文件")
            } else {
                AudioGenerateResult(true, localPath = outputFile.absolutePath)
            }
        } catch (e: TimeoutCancellationException) {
            withContext(Dispatchers.Main) { transformer?.cancel() }
            outputFile.delete()
            AudioGenerateResult(false, error = "对白音频合成超时")
        } catch (e: CancellationException) {
            // The coroutine is already cancelled, so without NonCancellable this withContext would
            // throw before the export could be cancelled.
            withContext(NonCancellable + Dispatchers.Main) { transformer?.cancel() }
            outputFile.delete()
            // Rethrown so cancellation still reaches the caller.
            throw e
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { transformer?.cancel() }
            outputFile.delete()
            AudioGenerateResult(false, error = e.message ?: "对白音频合成异常")
        }
    }

    // Writes a 16 kHz mono 16-bit PCM WAV file filled with silence
    private fun createSilenceWav(context: Context, durationMs: Int, label: String): File? {
        val sampleRate = 16_000
        // Example: 250 ms gives 16000 × 250 / 1000 = 4000 frames, so dataSize is 8000 bytes and
        // the file is 8044 bytes.
        val frameCount = sampleRate.toLong() * durationMs.coerceAtLeast(1) / 1000L
        val dataSize = (frameCount.coerceAtLeast(1L) * 2).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        return runCatching {
            val dir = File(context.cacheDir, "audio_silence").apply { mkdirs() }
            val file = File(dir, "silence_${label}_${System.nanoTime()}.wav")
            RandomAccessFile(file, "rw").use {
                it.writeBytes("RIFF")
                // The RIFF chunk size is the file length minus the 8-byte RIFF header.
                it.writeIntLE(36 + dataSize)
                it.writeBytes("WAVE")
                it.writeBytes("fmt ")
                it.writeIntLE(16)
                // The values are PCM format, one channel, the sample rate, byte rate (rate × 2),
                // block align 2, and 16 bits per sample.
                it.writeShortLE(1)
                it.writeShortLE(1)
                it.writeIntLE(sampleRate)
                it.writeIntLE(sampleRate * 2)
                it.writeShortLE(2)
                it.writeShortLE(16)
                it.writeBytes("data")
                it.writeIntLE(dataSize)
                // Extends the file to the 44-byte header plus the data size without writing the
                // sample bytes one by one.
                it.setLength(44L + dataSize)
            }
            file
        }.getOrNull()
    }

    /**
     * WAV header fields are little-endian, while RandomAccessFile.writeInt writes big-endian.
     */
    private fun RandomAccessFile.writeIntLE(value: Int) {
        write(value and 0xff)
        write(value shr 8 and 0xff)
        write(value shr 16 and 0xff)
        write(value shr 24 and 0xff)
    }

    private fun RandomAccessFile.writeShortLE(value: Int) {
        write(value and 0xff)
        write(value shr 8 and 0xff)
    }
}
