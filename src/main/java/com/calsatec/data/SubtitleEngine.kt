/*
 * Turns storyboard shot text into timed subtitle cues, checks whether an episode is ready to
 * export, and writes an episode SRT file. The shared subtitleCues is used per shot and by
 * writeEpisodeSrt. writeEpisodeSrt lays shots end to end in their order and shifts each shot's
 * cues by a running cursor. A shot's length comes from a positive override, then the video file's
 * metadata, then the shot's own seconds. validateEpisode only reads files and stands apart from
 * the timing path.
 */
package com.calsatec.data

import android.content.Context
import android.media.MediaMetadataRetriever

import com.calsatec.model.StoryboardShot

import java.io.File

object SubtitleEngine {
    data class SubtitleCue(
        val text: String,
        val startMs: Long,
        val endMs: Long,
    )

    /**
     * The duration is clamped to at least 1 ms, so a zero or negative length still yields cues.
     */
    fun buildShotCues(shot: StoryboardShot, durationMs: Long): List<SubtitleCue> =
        subtitleCues(shot, durationMs.coerceAtLeast(1L))

    fun validateEpisode(
        shots: List<StoryboardShot>,
        subtitlesEnabled: Boolean,
    ): EpisodeValidation {
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        if (shots.isEmpty()) {
            errors += "当前剧集没有分镜"
        }
        /**
         * A blank path, a missing file or an empty file is an error and clears ready. Missing audio
         * below only warns.
         */
        val missingVideos = shots.filter { shot ->
            shot.resultVideoPath.isBlank() || !File(shot.resultVideoPath).let { it.exists() && it.length() > 0 }
        }
        if (missingVideos.isNotEmpty()) {
            errors += "${missingVideos.size} 个分镜缺少可用视频"
        }
        val missingAudio = shots.filter { shot ->
            shot.useGeneratedAudio &&
                (shot.dialogue.isNotBlank() || shot.narration.isNotBlank()) &&
                (shot.audioPath.isBlank() || !File(shot.audioPath).exists())
        }
        if (missingAudio.isNotEmpty()) {
            warnings += "${missingAudio.size} 个有对白的分镜尚未生成配音"
        }
        /**
         * all() is true for an empty list, so an empty episode also gets this warning when
         * subtitles are on.
         */
        if (subtitlesEnabled && shots.all { it.dialogue.isBlank() && it.narration.isBlank() }) {
            warnings += "已启用字幕，但分镜中没有对白或旁白"
        }
        return EpisodeValidation(
            ready = errors.isEmpty(),
            errors = errors,
            warnings = warnings,
        )
    }

    fun writeEpisodeSrt(
        context: Context,
        episodeId: String,
        shots: List<StoryboardShot>,
        durationOverridesMs: Map<String, Long> = emptyMap(),
    ): String {
        // The timestamp in the name means each call writes a new file rather than overwriting the
        // last one.
        val directory = File(context.filesDir, "video_projects/subtitles").apply { mkdirs() }
        val output = File(directory, "episode_${episodeId}_${System.currentTimeMillis()}.srt")
        val content = StringBuilder()
        var cursor = 0L
        // The SRT index runs across the whole episode starting at 1, not per shot.
        var index = 1
        shots.sortedBy { it.order }.forEach { shot ->
            val duration = durationOverridesMs[shot.id]?.takeIf { it > 0L } ?: run {
                val media = readVideoDurationMs(shot.resultVideoPath)
                if (media > 0L) media else (shot.durationSeconds.coerceAtLeast(1) * 1000L)
            }
            val cues = subtitleCues(shot, duration)
            cues.forEach { cue ->
                val start = cursor + cue.startMs
                val end = cursor + cue.endMs
                content.appendLine(index.toString())
                content.appendLine("${formatTime(start)} --> ${formatTime(end)}")
                content.appendLine(cue.text)
                content.appendLine()
                index += 1
            }
            // The cursor moves by the full duration even when a shot has no cues, so later
            // subtitles stay aligned with the video.
            cursor += duration
        }
        output.writeText(content.toString(), Charsets.UTF_8)
        return output.absolutePath
    }

    private fun subtitleCues(shot: StoryboardShot, durationMs: Long): List<SubtitleCue> {
        val safeDuration = durationMs.coerceAtLeast(1L)
        // Enabled, non-blank speech lines take precedence. The dialogue and narration fields are
        // used only when there are none.
        val speechLines = shot.speechLines.filter { it.enabled && it.text.isNotBlank() }
        if (speechLines.isNotEmpty()) {
            return speechLines.mapIndexed { index, line ->
                val defaultStart = index * safeDuration / speechLines.size
                val defaultEnd = (index + 1) * safeDuration / speechLines.size
                // An explicit start is kept if it is not negative. An explicit end is kept only if
                // it is after the start.
                val start = line.subtitleStartMs?.takeIf { it >= 0L } ?: defaultStart
                val end = line.subtitleEndMs?.takeIf { it > start } ?: defaultEnd
                // Capping the start at duration−1 keeps the range cappedStart+1..safeDuration
                // valid. For example, with a 5000 ms duration, a start of 7000 becomes 4999 and
                // the end becomes 5000.
                val cappedStart = start.coerceIn(0L, (safeDuration - 1L).coerceAtLeast(0L))
                SubtitleCue(
                    text = line.subtitleText.ifBlank {
                        if (line.speaker.isBlank()) line.text else "${line.speaker}：${line.text}"
                    },
                    startMs = cappedStart,
                    endMs = end.coerceIn(cappedStart + 1L, safeDuration),
                )
            }
        }
        val lines = buildList {
            // CRLF is normalised before splitting, and dialogue lines come before narration lines.
            addAll(shot.dialogue.replace("\r\n", "\n").lines().map(String::trim).filter(String::isNotBlank))
            // Narration lines get the prefix unless they already start with it, followed by either
            // a full-width or an ASCII colon.
            addAll(
                shot.narration.replace("\r\n", "\n").lines()
                    .map(String::trim)
                    .filter(String::isNotBlank)
                    .map { if (it.startsWith("旁白：") || it.startsWith("旁白:")) it else "旁白：$it" },
            )
        }
        if (lines.isEmpty()) return emptyList()
        // Each end is at least start+1 and at most the duration. With 3 lines over 1 ms, every cue
        // runs from 0 to 1.
        return lines.mapIndexed { index, text ->
            val start = index * safeDuration / lines.size
            SubtitleCue(
                text = text,
                startMs = start,
                endMs = ((index + 1) * safeDuration / lines.size).coerceAtLeast(start + 1).coerceAtMost(safeDuration),
            )
        }
    }

    /**
     * Builds SRT time as hours:minutes:seconds,millis. For example, 3723045 ms becomes
     * 01:02:03,045.
     */
    private fun formatTime(milliseconds: Long): String {
        val hours = milliseconds / 3_600_000
        val minutes = milliseconds / 60_000 % 60
        val seconds = milliseconds / 1_000 % 60
        val millis = milliseconds % 1_000
        return String.format("%02d:%02d:%02d,%03d", hours, minutes, seconds, millis)
    }

    /**
     * Returns 0 for a blank path, missing or unparsable metadata, or any exception. The retriever
     * is released in every case.
     */
    private fun readVideoDurationMs(path: String): Long {
        if (path.isBlank()) return 0L
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        } finally {
            retriever.release()
        }
    }
}
