/*
 * Joins shot videos into one MP4 and can later mix background music into a finished video. merge
 * checks the files, builds a per-clip plan with plan() and drops dub or effect paths whose files
 * are gone. When nothing needs resizing and every clip is plain, it copies the single file or
 * tries a sample-level join, and otherwise falls back to re-encoding. Re-encoding builds one
 * Media3 video sequence with per-clip effects, plus up to two audio-only layers padded with gaps
 * so each stays in step with the video clips. runComposition runs every export with a timeout and
 * cancels the transformer on timeout, cancellation or failure, and a failed or empty output file
 * is deleted.
 */
package com.calsatec.data

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.ChannelMixingAudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix
import androidx.media3.effect.MatrixTransformation
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.effect.RgbMatrix
import androidx.media3.effect.TextOverlay
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.Transformer
import com.calsatec.model.EpisodeTransition
import java.io.File
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Joins shot videos into one file (Media3 Transformer for trims, transitions, burned-in subtitles,
 * dubbing and sound effects; MediaExtractor/MediaMuxer for plain concatenation and track muxing).
 */
object VideoMergeEngine {
    /** One clip of the merge plan; endMs 0 plays to the end of the file. */
    data class MergeClip(
        val videoPath: String,
        val audioPath: String = "",
        val soundEffectPath: String = "",
        val soundEffectVolume: Float = 0.65f,
        val startMs: Long = 0L,
        val endMs: Long = 0L,
        val transition: String = EpisodeTransition.CUT,
        val transitionDurationMs: Int = 0,
        val cues: List<SubtitleEngine.SubtitleCue> = emptyList(),
    )

    /**
     * Lines up the per-shot lists by index; a shorter list leaves its defaults. The first clip has
     * nothing before it, so its transition is a cut. A transition other than a cut without a
     * duration lasts DEFAULT_TRANSITION_MS, and no transition lasts longer than half its clip.
     */
    fun plan(
        videoPaths: List<String>,
        audioPaths: List<String> = emptyList(),
        soundEffectPaths: List<String> = emptyList(),
        soundEffectVolumes: List<Float> = emptyList(),
        trimRanges: List<Pair<Long, Long>> = emptyList(),
        transitions: List<String> = emptyList(),
        transitionDurationsMs: List<Int> = emptyList(),
        subtitleCuesByShot: List<List<SubtitleEngine.SubtitleCue>> = emptyList(),
        clipLengthsMs: List<Long> = emptyList(),
    ): List<MergeClip> = videoPaths.mapIndexed { index, path ->
        val range = trimRanges.getOrNull(index) ?: (0L to 0L)
        /**
         * Besides the first clip, a missing or blank entry also gives a cut.
         */
        val transition = if (index == 0) EpisodeTransition.CUT else transitions.getOrNull(index).orEmpty().ifBlank { EpisodeTransition.CUT }
        /**
         * Playable length after trimming: with a full length of 8000 ms, a range of (1000, 0)
         * gives 7000 and (1000, 3000) gives 2000. An unknown or zero full length gives 0, which
         * turns off the half-length cap below.
         */
        val length = clipLengthsMs.getOrNull(index)?.takeIf { it > 0L }?.let { full ->
            (if (range.second > range.first) range.second else full) - range.first
        } ?: 0L
        /**
         * A clip of length 600 ms with no duration given gets 500, which the cap then lowers to
         * 300. A transition for which EpisodeTransition.isRendered is false gets 0 and becomes a
         * cut.
         */
        val duration = when {
            transition == EpisodeTransition.CUT || !EpisodeTransition.isRendered(transition) -> 0
            else -> (transitionDurationsMs.getOrNull(index)?.takeIf { it > 0 } ?: DEFAULT_TRANSITION_MS)
                .let { if (length > 0L) it.coerceAtMost((length / 2).toInt()) else it }
        }
        /**
         * A zero duration turns the transition into a cut, so isPlain and transitionEffect see the
         * same thing. A negative start is clamped to 0, and an end not after the start becomes 0:
         * (2000, 1500) gives start 2000 and plays to the file's end.
         */
        MergeClip(
            videoPath = path,
            audioPath = audioPaths.getOrNull(index).orEmpty(),
            soundEffectPath = soundEffectPaths.getOrNull(index).orEmpty(),
            soundEffectVolume = soundEffectVolumes.getOrNull(index) ?: 0.65f,
            startMs = range.first.coerceAtLeast(0L),
            endMs = range.second.takeIf { it > range.first } ?: 0L,
            transition = if (duration > 0) transition else EpisodeTransition.CUT,
            transitionDurationMs = duration,
            cues = subtitleCuesByShot.getOrNull(index).orEmpty(),
        )
    }

    /** A plain clip needs no re-encoding: no trim, dub, sound effect, transition or subtitles. */
    fun isPlain(clip: MergeClip): Boolean =
        clip.startMs == 0L && clip.endMs == 0L && clip.audioPath.isBlank() && clip.soundEffectPath.isBlank() &&
            clip.transition == EpisodeTransition.CUT && clip.cues.isEmpty()

    /**
     * All per-shot lists are matched by index, as in plan. onLog gets a percentage and a message.
     * Returns a failed VideoMergeResult with a message instead of throwing, except when the
     * coroutine is cancelled.
     */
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
        onLog: (Int, String) -> Unit = mixBackgroundAudioNoop,
    ): VideoMergeResult {
        // An empty list fails before any file or output is touched.
        if (videoPaths.isEmpty()) return VideoMergeResult(false, error = "没有可合成的分镜视频")
        onLog(2, "正在检查分镜视频")
        val files = videoPaths.map(::File)
        // The first missing or empty file is reported by its 1-based position, so index 2 is named
        // as the third shot.
        files.indexOfFirst { !it.isFile || it.length() <= 0L }.takeIf { it >= 0 }?.let { missing ->
            return VideoMergeResult(false, error = "第${missing + 1}个分镜视频不存在或为空")
        }
        // Each video's own duration is the clip length used to cap transitions, and an unreadable
        // file gives 0, so no cap applies. Cues are passed only when burnSubtitles is set, so
        // without it no clip carries cues and clips can still count as plain.
        val clips = plan(
            videoPaths, audioPaths, soundEffectPaths, soundEffectVolumes, trimRanges, transitions,
            transitionDurationsMs, if (burnSubtitles) subtitleCuesByShot else emptyList(),
            videoPaths.map(::readDurationMs)
        ).map { clip ->
            // Audio files that are gone are left out rather than failing the merge.
            clip.copy(
                audioPath = clip.audioPath.takeIf { File(it).isFile }.orEmpty(),
                soundEffectPath = clip.soundEffectPath.takeIf { File(it).isFile }.orEmpty(),
            )
        }
        // The name is fixed once here and shared by every branch below.
        val output = outputFile(context, outputKey, "mp4")
        // Both dimensions are needed, and a single one is ignored.
        val resized = targetWidth != null && targetHeight != null
        // Resizing always needs re-encoding, so only unresized, all-plain merges try the faster
        // paths.
        if (!resized && clips.all(::isPlain)) {
            if (files.size == 1) {
                onLog(35, "正在复制单个分镜")
                // A single plain file has nothing to join, so it is handed to MergeSingleFileCopy
                // together with the output path.
                MergeSingleFileCopy(files, output).run()
                onLog(100, "合成完成")
                return VideoMergeResult(true, outputPath = output.absolutePath)
            }
            onLog(35, "正在直接拼接分镜")
            // If the direct join does not succeed, control falls through to the re-encoding path
            // with the same output file.
            val direct = mergeDirectResult(files, output, onLog)
            if (direct.success) {
                onLog(100, "合成完成")
                return direct
            }
            // Files of different formats can't be joined sample by sample; they go through the
            // transformer below.
            onLog(35, "分镜格式不一致，改为重新编码拼接")
        }
        // These two flags decide whether a dub layer and a sound-effect layer are added to the
        // composition.
        val hasDub = clips.any { it.audioPath.isNotBlank() }
        val hasEffects = clips.any { it.soundEffectPath.isNotBlank() }
        // Lengths are worked out once so that both audio layers pad to the same clip lengths as
        // the video items.
        val lengthsMs = clips.map { clip -> clipLengthMs(clip) }
        val videoItems = clips.map { clip ->
            val effects = buildList<Effect> {
                // resized is only true when both sizes are non-null, so the !! hold here.
                if (resized) add(Presentation.createForWidthAndHeight(targetWidth!!, targetHeight!!, Presentation.LAYOUT_SCALE_TO_FIT))
                // Only the incoming clip carries the transition, drawn over its first
                // transitionDurationMs.
                transitionEffect(clip)?.let { add(it) }
                if (clip.cues.isNotEmpty()) add(OverlayEffect(listOf(cueOverlay(clip))))
            }
            // Effects takes audio processors first and video effects second, so these effects
            // touch only the picture, and the item is trimmed to the clip's range.
            EditedMediaItem.Builder(clippedItem(clip.videoPath, clip.startMs, clip.endMs))
                .setEffects(Effects(emptyList(), effects))
                .build()
        }
        // Forcing an audio track keeps an audio track in the export even when the shot files have
        // none, so the audio layers have something to mix into.
        val sequences = mutableListOf(
            EditedMediaItemSequence.Builder(videoItems).experimentalSetForceAudioTrack(true).build()
        )
        // Dubbing plays at full volume; clips without a dub become gaps.
        if (hasDub) sequences += audioLayer(clips.map { it.audioPath to 1f }, lengthsMs)
        // Sound effects use each clip's own volume, 0.65 when none was given.
        if (hasEffects) sequences += audioLayer(clips.map { it.soundEffectPath to it.soundEffectVolume }, lengthsMs)
        onLog(35, "正在合成分镜")
        // runComposition returns null on success and the error otherwise.
        val error = runComposition(
            context,
            Composition.Builder(sequences).build(),
            output,
            includeVideo = true,
            includeAudio = true,
            onProgress = MergeProgressScaler(onLog),
        )
        // An export that reports no error but leaves no file, or an empty one, also counts as a
        // failure.
        if (error != null || !output.isFile || output.length() <= 0L) {
            output.delete()
            return VideoMergeResult(false, error = error?.message ?: "视频合成完成但没有生成文件")
        }
        onLog(100, "合成完成")
        return VideoMergeResult(true, outputPath = output.absolutePath)
    }

    /**
     * Mixes bgmPath under the video's own sound, each with its own volume; the picture is kept.
     */
    suspend fun mixBackgroundAudio(
        context: Context,
        videoPath: String,
        bgmPath: String,
        bgmVolume: Float,
        dialogueVolume: Float,
        outputKey: String,
        onLog: (Int, String) -> Unit = mixBackgroundAudioNoop,
    ): VideoMergeResult {
        // Without a background music file the video is returned as it is.
        if (bgmPath.isBlank() || !File(bgmPath).isFile) return VideoMergeResult(true, outputPath = videoPath)
        val output = outputFile(context, outputKey, "mp4")
        // The dialogue volume scales the video file's own audio.
        val video = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(File(videoPath))))
            .setEffects(Effects(listOf(volumeProcessor(dialogueVolume)), emptyList()))
            .build()
        // Only the music file's audio is used.
        val bgm = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(File(bgmPath))))
            .setRemoveVideo(true)
            .setEffects(Effects(listOf(volumeProcessor(bgmVolume)), emptyList()))
            .build()
        // The forced audio track on the video sequence gives the music something to mix with even
        // when the video is silent.
        val composition = Composition.Builder(
            EditedMediaItemSequence.Builder(video).experimentalSetForceAudioTrack(true).build(),
            // The music loops for as long as the video lasts.
            EditedMediaItemSequence.Builder(bgm).setIsLooping(true).build(),
        ).build()
        onLog(0, "正在混入背景音乐")
        // Unlike merge, this path logs no final 100 on success.
        val error = runComposition(context, composition, output, includeVideo = true, includeAudio = true, onProgress = mixBackgroundAudioProgress(onLog))
        // Failure handling matches merge: the partial output is deleted and an error is returned.
        if (error != null || !output.isFile || output.length() <= 0L) {
            output.delete()
            return VideoMergeResult(false, error = error?.message ?: "背景音乐混音失败")
        }
        return VideoMergeResult(true, outputPath = output.absolutePath)
    }

    /**
     * Appends the samples of every file, track by track, after the previous file's end. All files
     * must carry the same kinds of tracks with the same MIME types.
     */
    suspend fun concatCompatibleMediaFiles(
        files: List<File>,
        output: File,
        onFileDone: (Int) -> Unit = mixAudioLayersProgress,
    ): VideoMergeResult = withContext(Dispatchers.IO) {
        if (files.isEmpty()) return@withContext VideoMergeResult(false, error = "没有可合成的分镜视频")
        // Declared outside try so that finally can release a muxer that was created even if a
        // later step throws.
        var muxer: MediaMuxer? = null
        try {
            // The first file's tracks become the output tracks in the same order, and every later
            // file is written into them.
            val firstFormats = trackFormats(files.first())
            if (firstFormats.isEmpty()) return@withContext VideoMergeResult(false, error = "分镜视频没有可用轨道")
            // Only MIME types are compared, in order: [video/avc, audio/mp4a-latm] against
            // [audio/mp4a-latm, video/avc] fails, while the same codecs at different resolutions
            // pass.
            val mimes = firstFormats.map { it.getString(MediaFormat.KEY_MIME) }
            files.drop(1).forEach { file ->
                if (trackFormats(file).map { it.getString(MediaFormat.KEY_MIME) } != mimes) {
                    return@withContext VideoMergeResult(false, error = "分镜视频格式不一致，无法直接拼接")
                }
            }
            output.parentFile?.mkdirs()
            val target = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = target
            // outTracks[i] is the output track for extractor track i, which copySamples relies on
            // for every file.
            val outTracks = firstFormats.map { target.addTrack(it) }
            target.start()
            var offsetUs = 0L
            // Each file starts where the previous one ended, so the offsets add up file by file.
            files.forEachIndexed { index, file ->
                val endUs = copySamples(file, target, outTracks, offsetUs)
                offsetUs = endUs
                onFileDone(index)
            }
            // stop finalises the MP4 and must come before the result is reported.
            target.stop()
            VideoMergeResult(true, outputPath = output.absolutePath)
        } catch (e: Exception) {
            output.delete()
            VideoMergeResult(false, error = e.message ?: "视频拼接失败")
        } finally {
            // release is wrapped so that an error there does not replace the result already
            // chosen.
            runCatching { muxer?.release() }
        }
    }

    /** Keeps the video track of videoFile and puts the first audio track of audioFile beside it. */
    suspend fun muxVideoWithAudio(videoFile: File, audioFile: File, output: File): VideoMergeResult =
        withContext(Dispatchers.IO) {
            var muxer: MediaMuxer? = null
            try {
                // Only the first video track is kept, and any other tracks of videoFile are
                // dropped.
                val videoFormat = trackFormats(videoFile).firstOrNull { it.getString(MediaFormat.KEY_MIME).orEmpty().startsWith("video/") }
                    ?: return@withContext VideoMergeResult(false, error = "视频文件没有视频轨")
                val audioFormat = trackFormats(audioFile).firstOrNull { it.getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/") }
                    ?: return@withContext VideoMergeResult(false, error = "音频文件没有音轨")
                output.parentFile?.mkdirs()
                val target = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                muxer = target
                // Both tracks must be added before start, since tracks cannot be added once the
                // muxer is running.
                val videoTrack = target.addTrack(videoFormat)
                val audioTrack = target.addTrack(audioFormat)
                target.start()
                // Long.MAX_VALUE copies the whole video track, and the returned time of its last
                // sample becomes the limit for the audio.
                val videoEndUs = copyTrack(videoFile, "video/", target, videoTrack, Long.MAX_VALUE)
                // Audio longer than the video is cut at the video's end.
                copyTrack(audioFile, "audio/", target, audioTrack, videoEndUs)
                target.stop()
                VideoMergeResult(true, outputPath = output.absolutePath)
            } catch (e: Exception) {
                output.delete()
                VideoMergeResult(false, error = e.message ?: "音轨替换失败")
            } finally {
                runCatching { muxer?.release() }
            }
        }

    /**
     * Returns null when the export finished cleanly, and otherwise the error, which includes a
     * timeout. Coroutine cancellation is rethrown after the transformer is cancelled and the
     * output deleted.
     */
    private suspend fun runComposition(
        context: Context,
        composition: Composition,
        output: File,
        includeVideo: Boolean,
        includeAudio: Boolean,
        onProgress: (Int) -> Unit,
    ): Throwable? {
        output.parentFile?.mkdirs()
        // The same deferred is handed to ExportCompositionTransformer and waited on through
        // ExportCompositionProgressLoop.
        val completion = CompletableDeferred<Throwable?>()
        // Holds the transformer so every catch branch can reach it; it stays null if creation
        // itself failed.
        val transformer = Ref.ObjectRef<Transformer?>()
        return try {
            // Transformer must be created and started on the main thread.
            transformer.element = withContext(Dispatchers.Main) {
                ExportCompositionTransformer(context, includeVideo, includeAudio, completion, composition, output).create()
            }
            // An export running longer than EXPORT_TIMEOUT_MS ends in the timeout branch below.
            withTimeout(EXPORT_TIMEOUT_MS) {
                ExportCompositionProgressLoop(completion, onProgress, transformer).run()
            }
        } catch (e: TimeoutCancellationException) {
            withContext(Dispatchers.Main) { ExportCompositionCancelOnTimeout(transformer).run() }
            Exception("视频合成超时")
        } catch (e: CancellationException) {
            // NonCancellable lets the cancel and the delete run even though this coroutine is
            // already cancelled.
            withContext(Dispatchers.Main + kotlinx.coroutines.NonCancellable) { ExportCompositionCancelOnCancellation(transformer).run() }
            output.delete()
            throw e
        } catch (e: Exception) {
            // Other errors cancel the export and are returned, not thrown.
            withContext(Dispatchers.Main) { ExportCompositionCancelOnFailure(transformer).run() }
            e
        }
    }

    /** One audio-only sequence: each clip's file cut to the clip's length, silence where there is none. */
    private fun audioLayer(paths: List<Pair<String, Float>>, lengthsMs: List<Long>): EditedMediaItemSequence {
        // An audio-only sequence, so items and gaps need no video.
        val builder = EditedMediaItemSequence.Builder(setOf(androidx.media3.common.C.TRACK_TYPE_AUDIO))
        paths.forEachIndexed { index, (path, volume) ->
            val lengthMs = lengthsMs[index]
            if (path.isBlank()) {
                // Gaps are given in microseconds, hence the times 1000.
                builder.addGap(lengthMs * 1000L)
            } else {
                val audioLength = readDurationMs(path)
                // Clip 5000 ms with audio 3200 ms uses 3200 and adds a 1800 ms gap. Audio of 7000
                // ms is cut at 5000, and an unreadable file (0) is also asked for 5000.
                val used = if (audioLength in 1 until lengthMs) audioLength else lengthMs
                builder.addItem(
                    EditedMediaItem.Builder(clippedItem(path, 0L, used))
                        .setRemoveVideo(true)
                        .setEffects(Effects(listOf(volumeProcessor(volume)), emptyList()))
                        .build()
                )
                if (used < lengthMs) builder.addGap((lengthMs - used) * 1000L)
            }
        }
        return builder.build()
    }

    /**
     * With no explicit end, the file's duration minus the start is used, at least 1 ms, so an
     * unreadable video gives 1.
     */
    private fun clipLengthMs(clip: MergeClip): Long {
        if (clip.endMs > clip.startMs) return clip.endMs - clip.startMs
        return (readDurationMs(clip.videoPath) - clip.startMs).coerceAtLeast(1L)
    }

    /**
     * The start is always set; an end is set only when it lies after the start, otherwise the item
     * plays to the end of the file.
     */
    private fun clippedItem(path: String, startMs: Long, endMs: Long): MediaItem {
        val clipping = MediaItem.ClippingConfiguration.Builder().setStartPositionMs(startMs)
        if (endMs > startMs) clipping.setEndPositionMs(endMs)
        return MediaItem.Builder().setUri(Uri.fromFile(File(path))).setClippingConfiguration(clipping.build()).build()
    }

    /**
     * Matrices are given for one- and two-channel input; each maps channels to themselves with
     * gain 1 and then scales by the volume.
     */
    private fun volumeProcessor(volume: Float): AudioProcessor = ChannelMixingAudioProcessor().apply {
        // Mono and stereo inputs are both scaled by the volume.
        putChannelMixingMatrix(ChannelMixingMatrix.createForConstantGain(1, 1).scaleBy(volume))
        putChannelMixingMatrix(ChannelMixingMatrix.createForConstantGain(2, 2).scaleBy(volume))
    }

    /**
     * The transition is drawn over the start of the incoming clip: fades come up from black (or
     * from white for a flash), slides move the picture in from the side, zoom grows it into place.
     */
    private fun transitionEffect(clip: MergeClip): Effect? {
        val durationUs = clip.transitionDurationMs * 1000L
        if (durationUs <= 0L) return null
        // Rises from 0 to 1 over the transition and stays at 1 afterwards, so each effect below
        // leaves the picture unchanged after the transition.
        fun progress(timeUs: Long): Float = (timeUs.toFloat() / durationUs).coerceIn(0f, 1f)
        return when (clip.transition) {
            // The 4x4 colour matrix scales red, green and blue by p and keeps alpha at 1; dissolve
            // is drawn the same way as fade to black.
            EpisodeTransition.FADE_BLACK, EpisodeTransition.DISSOLVE -> RgbMatrix { timeUs, _ ->
                val p = progress(timeUs)
                floatArrayOf(p, 0f, 0f, 0f, 0f, p, 0f, 0f, 0f, 0f, p, 0f, 0f, 0f, 0f, 1f)
            }
            // The gain falls from 4 at the first frame to 1 when the transition ends.
            EpisodeTransition.FLASH -> RgbMatrix { timeUs, _ ->
                // Scaling above 1 washes the picture out to white, settling back to normal.
                val gain = 1f + 3f * (1f - progress(timeUs))
                floatArrayOf(gain, 0f, 0f, 0f, 0f, gain, 0f, 0f, 0f, 0f, gain, 0f, 0f, 0f, 0f, 1f)
            }
            // The offset moves from 2 to 0: SLIDE_LEFT starts a full frame to the right and moves
            // left, while SLIDE_RIGHT starts on the left.
            EpisodeTransition.SLIDE_LEFT, EpisodeTransition.SLIDE_RIGHT -> MatrixTransformation { timeUs ->
                // Normalised device coordinates span 2 units across the frame.
                val offset = 2f * (1f - progress(timeUs))
                Matrix().apply { setTranslate(if (clip.transition == EpisodeTransition.SLIDE_LEFT) offset else -offset, 0f) }
            }
            // The scale grows from 0.6 to 1.0, passing 0.8 halfway through.
            EpisodeTransition.ZOOM -> MatrixTransformation { timeUs ->
                val scale = 0.6f + 0.4f * progress(timeUs)
                Matrix().apply { setScale(scale, scale) }
            }
            else -> null
        }
    }

    /** Shows each cue's text from its start to its end, relative to the clip. */
    private fun cueOverlay(clip: MergeClip): TextOverlay = object : TextOverlay() {
        override fun getText(presentationTimeUs: Long): SpannableString {
            val timeMs = presentationTimeUs / 1000L
            // Each cue covers [startMs, endMs); when cues overlap, the one earlier in the list
            // wins.
            val text = clip.cues.firstOrNull { timeMs >= it.startMs && timeMs < it.endMs }?.text.orEmpty()
            // A moment with no cue is drawn as a single space instead of empty text.
            return SpannableString(text.ifEmpty { " " }).apply {
                // The white colour spans the whole text.
                setSpan(ForegroundColorSpan(Color.WHITE), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    private fun outputFile(context: Context, key: String, extension: String): File {
        val directory = File(context.filesDir, "video_projects/merged").apply { mkdirs() }
        // Every character outside A-Z, a-z, 0-9, _ and - becomes _, so "ep 1/final" gives
        // "ep_1_final". Only an empty key becomes "merge", since a key of spaces turns into
        // underscores.
        val safeKey = key.replace(Regex("[^A-Za-z0-9_-]"), "_").ifBlank { "merge" }
        // The millisecond timestamp gives each call its own file name for the same key.
        return File(directory, "${safeKey}_${System.currentTimeMillis()}.$extension")
    }

    /** 0 when the file can't be read; callers treat 0 as unknown. */
    private fun readDurationMs(path: String): Long {
        if (path.isBlank()) return 0L
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            // The duration is read as a text value in milliseconds; a missing or non-numeric value
            // gives 0.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (_: Exception) {
            0L
        } finally {
            runCatching { retriever.release() }
        }
    }

    /**
     * An unreadable file throws out of here and is caught by the calling method.
     */
    private fun trackFormats(file: File): List<MediaFormat> {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.absolutePath)
            (0 until extractor.trackCount).map(extractor::getTrackFormat)
        } finally {
            extractor.release()
        }
    }

    /** Copies every track of file into outTracks (same order), shifted by offsetUs; returns the end time. */
    private fun copySamples(file: File, muxer: MediaMuxer, outTracks: List<Int>, offsetUs: Long): Long {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.absolutePath)
            (0 until extractor.trackCount).forEach(extractor::selectTrack)
            val buffer = ByteBuffer.allocate(BUFFER_SIZE)
            val info = MediaCodec.BufferInfo()
            var endUs = offsetUs
            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                val sampleTime = extractor.sampleTime
                info.set(0, size, offsetUs + sampleTime, muxerBufferFlags(extractor.sampleFlags))
                // sampleTrackIndex picks the output track by position, which matches because every
                // file was checked to have the same MIME order.
                muxer.writeSampleData(outTracks[extractor.sampleTrackIndex], buffer, info)
                // The end is the latest shifted sample time over all tracks.
                endUs = maxOf(endUs, offsetUs + sampleTime)
                extractor.advance()
            }
            // The next file starts one frame (about 33 ms) after this file's last sample.
            return endUs + FRAME_US
        } finally {
            extractor.release()
        }
    }

    /** Copies the first track whose MIME starts with prefix, up to limitUs; returns its end time. */
    private fun copyTrack(file: File, prefix: String, muxer: MediaMuxer, outTrack: Int, limitUs: Long): Long {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.absolutePath)
            // first throws if no track matches, and the caller's catch turns that into a failed
            // result.
            val track = (0 until extractor.trackCount).first {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith(prefix)
            }
            extractor.selectTrack(track)
            val buffer = ByteBuffer.allocate(BUFFER_SIZE)
            val info = MediaCodec.BufferInfo()
            var endUs = 0L
            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                // Copying stops at the first sample after limitUs: with the video ending at 10 s,
                // audio samples from just past 10 s are dropped.
                if (size < 0 || extractor.sampleTime > limitUs) break
                info.set(0, size, extractor.sampleTime, muxerBufferFlags(extractor.sampleFlags))
                muxer.writeSampleData(outTrack, buffer, info)
                endUs = maxOf(endUs, extractor.sampleTime)
                extractor.advance()
            }
            // 0 when no sample was written.
            return endUs
        } finally {
            extractor.release()
        }
    }

    const val DEFAULT_TRANSITION_MS = 500
    /**
     * Twenty minutes, or 1,200,000 ms.
     */
    private const val EXPORT_TIMEOUT_MS = 20 * 60 * 1000L
    /**
     * 4 MiB, the most one read sample can hold.
     */
    private const val BUFFER_SIZE = 4 * 1024 * 1024
    /**
     * 33,333 µs is one frame at 30 frames per second.
     */
    private const val FRAME_US = 33_333L
}
