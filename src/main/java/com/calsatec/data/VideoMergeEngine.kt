package com.calsatec.data

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.text.SpannableString
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.ChannelMixingAudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.effect.TextOverlay
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Joins shot videos into one file with Media3 Transformer (trims, dubs, sound effects, burned-in
 * subtitles, target size), mixes background music under a video, and joins or muxes compatible
 * files directly with MediaExtractor/MediaMuxer.
 */
object VideoMergeEngine {
    suspend fun merge(
        context: Context,
        videoPaths: List<String>,
        audioPaths: List<String> = emptyList(),
        soundEffectPaths: List<String> = emptyList(),
        soundEffectVolumes: List<Float> = emptyList(),
        trimRanges: List<Pair<Long, Long>> = emptyList(),
        transitions: List<String> = emptyList(),
        transitionDurationsMs: List<Int> = emptyList(),
        subtitleCuesByShot: List<List<SubtitleEngine.SubtitleCue>> = emptyList(),
        burnSubtitles: Boolean = false,
        targetWidth: Int? = null,
        targetHeight: Int? = null,
        outputKey: String,
        onLog: (Int, String) -> Unit = mixBackgroundAudioNoop
    ): VideoMergeResult {
        val files = videoPaths.map { File(it) }
        if (files.isEmpty() || files.any { !it.exists() || it.length() <= 0L }) {
            return VideoMergeResult(false, error = "部分分镜视频文件不存在")
        }
        val output = outputFile(context, outputKey)
        val hasExtras = audioPaths.any { it.isNotBlank() } || soundEffectPaths.any { it.isNotBlank() } ||
            trimRanges.any { it.first > 0L || it.second > 0L } || (burnSubtitles && subtitleCuesByShot.any { it.isNotEmpty() }) ||
            targetWidth != null || targetHeight != null
        // A single shot without anything to apply is copied as it is.
        if (files.size == 1 && !hasExtras) {
            onLog(35, "只有一个分镜，直接复制")
            val copied = runCatching { MergeSingleFileCopy(files, output).run() }
            return if (copied.isSuccess) VideoMergeResult(true, outputPath = output.absolutePath)
            else VideoMergeResult(false, error = copied.exceptionOrNull()?.message ?: "复制分镜失败")
        }
        if (transitions.any { it.isNotBlank() && it != "cut" }) onLog(30, "转场按硬切拼接")
        onLog(35, "开始拼接 ${files.size} 个分镜")
        val durationsUs = files.mapIndexed { index, file ->
            val range = trimRanges.getOrNull(index) ?: (0L to 0L)
            val fullMs = mediaDurationMs(file.absolutePath)
            val endMs = if (range.second > range.first) range.second else fullMs
            (endMs - range.first).coerceAtLeast(1L) * 1000L
        }
        val videoItems = files.mapIndexed { index, file ->
            val range = trimRanges.getOrNull(index) ?: (0L to 0L)
            val clipping = MediaItem.ClippingConfiguration.Builder().setStartPositionMs(range.first)
            if (range.second > range.first) clipping.setEndPositionMs(range.second)
            val effects = mutableListOf<Effect>()
            if (targetWidth != null && targetHeight != null) {
                effects += Presentation.createForWidthAndHeight(targetWidth, targetHeight, Presentation.LAYOUT_SCALE_TO_FIT)
            }
            val cues = subtitleCuesByShot.getOrNull(index).orEmpty()
            if (burnSubtitles && cues.isNotEmpty()) {
                effects += OverlayEffect(listOf(object : TextOverlay() {
                    override fun getText(presentationTimeUs: Long): SpannableString {
                        val ms = presentationTimeUs / 1000L
                        return SpannableString(cues.firstOrNull { ms >= it.startMs && ms < it.endMs }?.text ?: " ")
                    }
                }))
            }
            EditedMediaItem.Builder(
                MediaItem.Builder().setUri(Uri.fromFile(file)).setClippingConfiguration(clipping.build()).build()
            ).setEffects(Effects(emptyList(), effects)).build()
        }
        val sequences = mutableListOf(EditedMediaItemSequence.Builder(videoItems).build())
        layerSequence(audioPaths, durationsUs, List(files.size) { 1f })?.let { sequences += it }
        layerSequence(soundEffectPaths, durationsUs, soundEffectVolumes)?.let { sequences += it }
        val error = runComposition(context, Composition.Builder(sequences).build(), output, MergeProgressScaler(onLog))
        if (error != null) {
            output.delete()
            return VideoMergeResult(false, error = error)
        }
        onLog(100, "拼接完成")
        return VideoMergeResult(true, outputPath = output.absolutePath)
    }

    suspend fun mixBackgroundAudio(
        context: Context,
        videoPath: String,
        bgmPath: String,
        bgmVolume: Float,
        dialogueVolume: Float,
        outputKey: String,
        onLog: (Int, String) -> Unit = mixBackgroundAudioNoop
    ): VideoMergeResult {
        if (!File(videoPath).isFile) return VideoMergeResult(false, error = "待混音的视频不存在")
        // Missing music leaves the video as it is.
        if (!File(bgmPath).isFile) return VideoMergeResult(true, outputPath = videoPath)
        val output = outputFile(context, outputKey)
        val video = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(File(videoPath))))
            .setEffects(Effects(listOf(gain(dialogueVolume)), emptyList()))
            .build()
        val music = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(File(bgmPath))))
            .setRemoveVideo(true)
            .setEffects(Effects(listOf(gain(bgmVolume)), emptyList()))
            .build()
        val composition = Composition.Builder(
            EditedMediaItemSequence.Builder(video).build(),
            EditedMediaItemSequence.Builder(music).setIsLooping(true).build()
        ).build()
        val error = runComposition(context, composition, output, mixBackgroundAudioProgress(onLog))
        if (error != null) {
            output.delete()
            return VideoMergeResult(false, error = error)
        }
        return VideoMergeResult(true, outputPath = output.absolutePath)
    }

    /** Joins files whose tracks share formats, sample by sample, without re-encoding. */
    suspend fun concatCompatibleMediaFiles(
        files: List<File>,
        output: File,
        onIndex: (Int) -> Unit = {}
    ): VideoMergeResult = withContext(Dispatchers.IO) {
        if (files.isEmpty()) return@withContext VideoMergeResult(false, error = "没有可拼接的文件")
        output.parentFile?.mkdirs()
        val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            val trackByMime = LinkedHashMap<String, Int>()
            val first = MediaExtractor().apply { setDataSource(files.first().absolutePath) }
            for (i in 0 until first.trackCount) {
                val format = first.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
                val kind = mime.substringBefore('/')
                if ((kind == "video" || kind == "audio") && kind !in trackByMime) trackByMime[kind] = muxer.addTrack(format)
            }
            first.release()
            muxer.start()
            var offsetUs = 0L
            val buffer = ByteBuffer.allocate(4 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            files.forEachIndexed { index, file ->
                val extractor = MediaExtractor().apply { setDataSource(file.absolutePath) }
                var lastUs = 0L
                for (i in 0 until extractor.trackCount) {
                    val kind = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).orEmpty().substringBefore('/')
                    val target = trackByMime[kind] ?: continue
                    extractor.selectTrack(i)
                    while (true) {
                        val size = extractor.readSampleData(buffer, 0)
                        if (size < 0) break
                        info.set(0, size, offsetUs + extractor.sampleTime, extractor.sampleFlags)
                        lastUs = maxOf(lastUs, extractor.sampleTime)
                        muxer.writeSampleData(target, buffer, info)
                        extractor.advance()
                    }
                    extractor.unselectTrack(i)
                }
                extractor.release()
                offsetUs += lastUs + 33_333L
                onIndex(index)
            }
            muxer.stop()
            VideoMergeResult(true, outputPath = output.absolutePath)
        } catch (e: Exception) {
            output.delete()
            VideoMergeResult(false, error = e.message ?: "拼接失败")
        } finally {
            runCatching { muxer.release() }
        }
    }

    /** Keeps the video track of videoFile and replaces its sound with the first audio track of encodedAudio. */
    suspend fun muxVideoWithAudio(videoFile: File, encodedAudio: File, output: File): VideoMergeResult = withContext(Dispatchers.IO) {
        output.parentFile?.mkdirs()
        val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val sources = listOf(videoFile to "video/", encodedAudio to "audio/")
        val extractors = mutableListOf<MediaExtractor>()
        try {
            val tracks = sources.mapNotNull { (file, prefix) ->
                val extractor = MediaExtractor().apply { setDataSource(file.absolutePath) }
                extractors += extractor
                (0 until extractor.trackCount).firstOrNull {
                    extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith(prefix)
                }?.let { index ->
                    extractor.selectTrack(index)
                    extractor to muxer.addTrack(extractor.getTrackFormat(index))
                }
            }
            if (tracks.size != 2) return@withContext VideoMergeResult(false, error = "视频或音频轨道缺失")
            muxer.start()
            val buffer = ByteBuffer.allocate(4 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            tracks.forEach { (extractor, target) ->
                while (true) {
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    info.set(0, size, extractor.sampleTime, extractor.sampleFlags)
                    muxer.writeSampleData(target, buffer, info)
                    extractor.advance()
                }
            }
            muxer.stop()
            VideoMergeResult(true, outputPath = output.absolutePath)
        } catch (e: Exception) {
            output.delete()
            VideoMergeResult(false, error = e.message ?: "音轨替换失败")
        } finally {
            extractors.forEach { runCatching { it.release() } }
            runCatching { muxer.release() }
        }
    }

    /** An audio sequence aligned with the shots: each shot's file, or a gap as long as the shot. */
    private fun layerSequence(paths: List<String>, durationsUs: List<Long>, volumes: List<Float>): EditedMediaItemSequence? {
        if (paths.none { it.isNotBlank() && File(it).isFile }) return null
        val builder = EditedMediaItemSequence.Builder(setOf(androidx.media3.common.C.TRACK_TYPE_AUDIO))
        durationsUs.forEachIndexed { index, durationUs ->
            val path = paths.getOrNull(index).orEmpty()
            if (path.isNotBlank() && File(path).isFile) {
                val clipping = MediaItem.ClippingConfiguration.Builder().setEndPositionUs(durationUs).build()
                builder.addItem(
                    EditedMediaItem.Builder(MediaItem.Builder().setUri(Uri.fromFile(File(path))).setClippingConfiguration(clipping).build())
                        .setRemoveVideo(true)
                        .setEffects(Effects(listOf(gain(volumes.getOrNull(index) ?: 1f)), emptyList()))
                        .build()
                )
            } else {
                builder.addGap(durationUs)
            }
        }
        return builder.build()
    }

    private fun gain(volume: Float): AudioProcessor = ChannelMixingAudioProcessor().apply {
        for (channels in 1..2) {
            putChannelMixingMatrix(ChannelMixingMatrix.createForConstantGain(channels, channels).scaleBy(volume.coerceAtLeast(0f)))
        }
    }

    private fun outputFile(context: Context, outputKey: String): File {
        val dir = File(context.filesDir, "video_projects/merged").apply { mkdirs() }
        val safeName = outputKey.replace(Regex("[^A-Za-z0-9_-]"), "_").ifBlank { "merged" }
        return File(dir, "${safeName}_${System.currentTimeMillis()}.mp4")
    }

    private fun mediaDurationMs(path: String): Long = runCatching {
        val retriever = android.media.MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } finally {
            retriever.release()
        }
    }.getOrDefault(0L).takeIf { it > 0 } ?: 1000L

    /** Runs one export on the main thread and returns null on success or the error message. */
    private suspend fun runComposition(
        context: Context,
        composition: Composition,
        output: File,
        onProgress: (Int) -> Unit
    ): String? = coroutineScope {
        val completion = CompletableDeferred<Throwable?>()
        var transformer: Transformer? = null
        try {
            transformer = withContext(Dispatchers.Main) {
                Transformer.Builder(context)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            completion.complete(null)
                        }

                        override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                            completion.complete(exportException)
                        }
                    })
                    .build()
                    .also { it.start(composition, output.absolutePath) }
            }
            val progressJob = launch(Dispatchers.Main) {
                val holder = ProgressHolder()
                while (isActive && !completion.isCompleted) {
                    if (transformer?.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) onProgress(holder.progress)
                    delay(500)
                }
            }
            val error = withTimeout(20 * 60 * 1000L) { completion.await() }
            progressJob.cancel()
            when {
                error != null -> error.message ?: "视频合成失败"
                !output.exists() || output.length() <= 0L -> "视频合成完成但没有生成文件"
                else -> null
            }
        } catch (e: TimeoutCancellationException) {
            withContext(Dispatchers.Main + kotlinx.coroutines.NonCancellable) { transformer?.cancel() }
            "视频合成超时"
        } catch (e: CancellationException) {
            withContext(Dispatchers.Main + kotlinx.coroutines.NonCancellable) { transformer?.cancel() }
            throw e
        } catch (e: Exception) {
            withContext(Dispatchers.Main + kotlinx.coroutines.NonCancellable) { transformer?.cancel() }
            e.message ?: "视频合成异常"
        }
    }
}
