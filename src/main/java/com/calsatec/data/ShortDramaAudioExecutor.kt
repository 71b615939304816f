/*
 * Generates voice clips for the speech lines of one shot through the configured cloud audio
 * service, then merges them into a single shot track and gives each line subtitle times. generate
 * loads the project, picks the lines to voice, checks every one has a voice before any request,
 * and calls AudioGenerationProtocol line by line. After each step it saves the whole line list
 * through repository.setShotGeneratedAudio, so progress survives a failure that stops the loop
 * early. When every enabled line has audio on disk, AudioTrackMergeEngine merges the clips with
 * their pauses and applyTimeline derives the subtitle windows.
 */
package com.calsatec.data

import android.content.Context
import android.media.MediaMetadataRetriever
import com.calsatec.model.ShotSpeechLine
import com.calsatec.model.VideoProject
import java.io.File

class ShortDramaAudioExecutor(
    context: Context,
    private val repository: VideoProjectRepository,
    private val preferences: PreferencesManager
) {
    private val appContext = context.applicationContext

    /**
     * An empty requestedLineIds means every enabled, non-blank line is voiced; otherwise only the
     * listed ids are.
     */
    suspend fun generate(
        projectId: String,
        episodeId: String,
        shotId: String,
        requestedLineIds: Set<String> = emptySet()
    ): ShortDramaAudioResult {
        val project = repository.load().projects.firstOrNull { it.id == projectId }
            ?: return ShortDramaAudioResult(false, "未找到短剧项目")
        val episode = project.episodes.firstOrNull { it.id == episodeId }
        // A missing episode makes shot null too, so both cases return the same not-found result.
        val shot = episode?.shots?.firstOrNull { it.id == shotId }
            ?: return ShortDramaAudioResult(false, "未找到当前分镜")
        val api = preferences.getCurrentAudioApi()
            ?: return failShot(projectId, episodeId, shotId, shot.speechLines, "未配置可用的云端音频服务")
        if (api.selectedModel.isBlank()) {
            return failShot(projectId, episodeId, shotId, shot.speechLines, "云端音频服务尚未选择模型")
        }

        // Lines planned here are not stored yet; they are saved by the first setShotGeneratedAudio
        // call below.
        val planned = shot.speechLines.ifEmpty {
            ShotSpeechPlanner.fromShot(shot, project.characters, project.narratorVoiceProfileId)
        }
        val pending = planned.filter { line ->
            line.enabled &&
                line.text.isNotBlank() &&
                (requestedLineIds.isEmpty() || line.id in requestedLineIds)
        }
        if (pending.isEmpty()) return ShortDramaAudioResult(false, "当前分镜没有可生成的对白或旁白")

        // Every pending line's voice is checked before any network call, so a missing voice stops
        // the run without producing any clips.
        pending.firstOrNull { line -> resolveVoice(line, project).isBlank() }?.let { blocked ->
            return failShot(
                projectId,
                episodeId,
                shotId,
                planned,
                "请先为 ${blocked.speaker.ifBlank { "当前对白" }} 选择音色"
            )
        }

        val pendingIds = pending.mapTo(linkedSetOf()) { it.id }
        var lines = planned.map { line ->
            if (line.id in pendingIds) line.copy(audioStatus = "generating", audioError = "") else line
        }
        // Saving an empty merged path here clears any earlier shot track while generation runs.
        repository.setShotGeneratedAudio(projectId, episodeId, shotId, lines, "", status = "generating", modelName = api.selectedModel)

        pending.forEach { target ->
            val current = lines.first { it.id == target.id }
            if (current.audioStatus == "completed" && File(current.audioPath).isFile) return@forEach

            val result = AudioGenerationProtocol.generateSpeech(
                appContext,
                api,
                current.text,
                resolveVoice(current, project),
                AudioSpeechOptions(
                    emotion = current.emotion,
                    speed = current.speed,
                    pitch = current.pitch,
                    emphasis = current.emphasis,
                    pronunciation = current.pronunciation
                )
            )

            // The first failed line ends the whole run; lines finished earlier keep their
            // completed state and files in the saved list.
            if (!result.success) {
                val error = "${current.speaker.ifBlank { "对白" }}配音失败：${result.error}"
                lines = lines.map { line ->
                    if (line.id == current.id) line.copy(
                        audioStatus = "failed",
                        audioError = result.error,
                        updatedAt = System.currentTimeMillis()
                    ) else line
                }
                repository.setShotGeneratedAudio(projectId, episodeId, shotId, lines, "", status = "failed", error = error, modelName = api.selectedModel)
                return ShortDramaAudioResult(false, error)
            }

            // The resolved voice id is written onto the line, so later runs reuse it even if the
            // character mapping changes.
            lines = lines.map { line ->
                if (line.id == current.id) line.copy(
                    voiceProfileId = resolveVoice(line, project),
                    audioPath = result.localPath,
                    audioStatus = "completed",
                    audioError = "",
                    updatedAt = System.currentTimeMillis()
                ) else line
            }
            repository.setShotGeneratedAudio(projectId, episodeId, shotId, lines, "", status = "generating", modelName = api.selectedModel)
            // The old clip is deleted only after the new path is saved; a failed delete is
            // ignored.
            val oldPath = current.audioPath
            if (oldPath.isNotBlank() && oldPath != result.localPath) runCatching { File(oldPath).delete() }
        }

        // This checks every enabled line of the shot, not just the ones voiced now. For example,
        // if one of three lines is requested and another has no clip yet, the full merge is
        // skipped.
        val completed = lines.filter { it.enabled && it.text.isNotBlank() }
        if (completed.isNotEmpty() && completed.all { it.audioStatus == "completed" && File(it.audioPath).isFile }) {
            val merged = AudioTrackMergeEngine.mergeWithPauses(
                appContext,
                completed.map { AudioTrackSegment(it.audioPath, it.pauseBeforeMs, it.pauseAfterMs) },
                "shot_$shotId"
            )
            if (merged.success) {
                val timed = applyTimeline(lines)
                repository.setShotGeneratedAudio(projectId, episodeId, shotId, timed, merged.localPath, "completed", modelName = api.selectedModel)
                return ShortDramaAudioResult(true, "分镜配音与字幕时间轴已生成")
            }
            // A failed merge marks the shot failed but keeps each line's clip and status.
            return failShot(projectId, episodeId, shotId, lines, merged.error)
        }

        val partial = lines.filter { it.enabled && it.text.isNotBlank() && it.audioStatus == "completed" && File(it.audioPath).isFile }
        // A partial track is built only when specific lines were requested and at least one line
        // has a clip on disk.
        if (requestedLineIds.isNotEmpty() && partial.isNotEmpty()) {
            val merged = AudioTrackMergeEngine.mergeWithPauses(
                appContext,
                partial.map { AudioTrackSegment(it.audioPath, it.pauseBeforeMs, it.pauseAfterMs) },
                "shot_${shotId}_partial"
            )
            if (merged.success) {
                val timed = applyTimeline(lines)
                repository.setShotGeneratedAudio(projectId, episodeId, shotId, timed, merged.localPath, "completed", modelName = api.selectedModel)
                return ShortDramaAudioResult(true, "单句配音已生成，可在成片中使用")
            }
        }

        // With nothing merged, the shot is left idle with no track, and the call still reports
        // success.
        repository.setShotGeneratedAudio(projectId, episodeId, shotId, lines, "", status = "idle", modelName = api.selectedModel)
        return ShortDramaAudioResult(true, "所选对白配音已生成")
    }

    private fun failShot(
        projectId: String,
        episodeId: String,
        shotId: String,
        lines: List<ShotSpeechLine>,
        message: String
    ): ShortDramaAudioResult {
        // Unlike the other saves, this one passes no model name.
        repository.setShotGeneratedAudio(projectId, episodeId, shotId, lines, "", status = "failed", error = message)
        return ShortDramaAudioResult(false, message)
    }

    /**
     * Order of choice: the line's own voice id, then the project narrator for narration lines,
     * then the first character whose name or alias matches the speaker ignoring case. The result
     * is blank when none matches, and generate treats a blank result as blocking.
     */
    private fun resolveVoice(line: ShotSpeechLine, project: VideoProject): String {
        return line.voiceProfileId.takeIf { it.isNotBlank() }?.trim()
            ?: if (line.type == "narration") project.narratorVoiceProfileId.trim()
            else project.characters.firstOrNull { character ->
                character.name.equals(line.speaker, ignoreCase = true) ||
                    character.aliases.any { alias -> alias.equals(line.speaker, ignoreCase = true) }
            }?.voiceProfileId?.trim().orEmpty()
    }

    /**
     * Disabled, blank lines and lines without completed audio on disk keep their old times and do
     * not move the cursor.
     * Example: pause 200, duration 1500, after-pause 300 gives 200–1700 and a cursor of 2000. A
     * following line with no pauses and an unreadable duration gets 2000–3000.
     */
    private fun applyTimeline(lines: List<ShotSpeechLine>): List<ShotSpeechLine> {
        var cursor = 0L
        return lines.map { line ->
            if (!line.enabled || line.text.isBlank() || line.audioStatus != "completed" || line.audioPath.isBlank() || !File(line.audioPath).isFile) return@map line
            // Negative pauses count as zero, so a line never starts before the cursor.
            val start = cursor + line.pauseBeforeMs.coerceAtLeast(0)
            val duration = readAudioDurationMs(line.audioPath)
            val finish = start + if (duration > 0L) duration else 1000L
            cursor = finish + line.pauseAfterMs.coerceAtLeast(0)
            line.copy(subtitleStartMs = start, subtitleEndMs = finish, updatedAt = System.currentTimeMillis())
        }
    }

    /**
     * Returns 0 when the file cannot be read or has no duration tag; applyTimeline then falls back
     * to 1000 ms. The retriever is released on every path.
     */
    private fun readAudioDurationMs(path: String): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (_: Exception) {
            0L
        } finally {
            retriever.release()
        }
    }
}
