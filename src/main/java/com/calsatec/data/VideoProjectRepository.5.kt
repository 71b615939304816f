package com.calsatec.data

import com.calsatec.model.DramaCharacter
import com.calsatec.model.VideoAudioMode
import com.calsatec.model.VideoWorkspace

class VideoProjectRepository {

    /**
     * Synchronized so that load, modify and save run as one step per instance.
     */
    @Synchronized
    fun updateProjectGenerationSettings(
        projectId: String,
        ratio: String,
        resolution: String,
        durationSeconds: Int,
        audioMode: String
    ): VideoWorkspace {
        val workspace = load()
        val now = System.currentTimeMillis()
        // Zero or negative durations become 1 second.
        val normalizedDuration = durationSeconds.coerceAtLeast(1)
        // An audio mode not in VideoAudioMode.options falls back to "自动".
        val normalizedAudioMode = audioMode.takeIf { it in VideoAudioMode.options } ?: "自动"
        // An unknown projectId changes no project, but the workspace is still saved.
        val updated = workspace.projects.map { project ->
            if (project.id != projectId) return@map project
            // Every shot is overwritten with the project settings, so any per-shot ratio,
            // resolution, duration or audio mode is lost.
            val episodes = project.episodes.map { episode ->
                val shots = episode.shots.map { shot ->
                    shot.copy(
                        visualPrompt = replacePromptGenerationParameters(
                            prompt = shot.visualPrompt,
                            ratio = ratio,
                            resolution = resolution
                        ),
                        durationSeconds = normalizedDuration,
                        generationMode = "custom",
                        source = "project",
                        ratio = ratio,
                        resolution = resolution,
                        audioMode = normalizedAudioMode,
                        updatedAt = now
                    )
                }
                episode.copy(shots = shots, updatedAt = now)
            }
            project.copy(
                ratio = ratio,
                resolution = resolution,
                generationMode = "custom",
                durationSeconds = normalizedDuration,
                audioMode = normalizedAudioMode,
                episodes = episodes,
                updatedAt = now
            )
        }
        val updatedWorkspace = workspace.copy(projects = updated)
        save(updatedWorkspace)
        return updatedWorkspace
    }

    // Strips existing ratio and resolution hints from the prompt and appends the current ones.
    private fun replacePromptGenerationParameters(
        prompt: String,
        ratio: String,
        resolution: String
    ): String {
        // Removes only the matched hint text, not its whole line. For example, "A cat\n尺寸：16:9"
        // with ratio "9:16" becomes "A cat\n尺寸：9:16".
        val lines = prompt
            .replace(Regex("(?:画面比例|比例|尺寸)\\s*[：:]?\\s*(?:自动|auto|\\d{1,2}\\s*[:：]\\s*\\d{1,2})", RegexOption.IGNORE_CASE), "")
            .replace(Regex("(?:清晰度|分辨率|画质)\\s*[：:]?\\s*(?:自动|auto|480p|512p|540p|720p|768p|1080p|1k|2k|4k|低|中|高)", RegexOption.IGNORE_CASE), "")
            .lines()
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .toMutableList()
        // Any case of "auto" is written as "自动", one of the forms the strip patterns above accept.
        lines.add("尺寸：${if (ratio.equals("auto", ignoreCase = true)) "自动" else ratio}")
        lines.add("清晰度：${if (resolution.equals("auto", ignoreCase = true)) "自动" else resolution}")
        return lines.joinToString("\n").trim()
    }

    // Removes drama projects that have no generated videos yet, together with their batches.
    @Synchronized
    fun resetDramaProjectsForNewWorkspace(): VideoWorkspace {
        val workspace = load()
        // A drama project with no episodes or shots counts as inactive, because all() is true on
        // an empty list.
        val inactiveDramaProjectIds = workspace.projects
            .filter { project ->
                project.projectType == "drama" && project.episodes.orEmpty().all { episode ->
                    episode.shots.orEmpty().all { shot ->
                        shot.resultVideoPath.isNullOrBlank() && shot.videoCandidates.orEmpty().isEmpty()
                    }
                }
            }
            .map { it.id }
            .toSet()
        // Nothing is saved when no project qualifies.
        if (inactiveDramaProjectIds.isEmpty()) return workspace

        // Batches of removed projects go too, so no batch refers to a deleted project.
        val updated = workspace.copy(
            projects = workspace.projects.filter { it.id !in inactiveDramaProjectIds },
            batches = workspace.batches.filter { it.projectId !in inactiveDramaProjectIds }
        )
        save(updated)
        return updated
    }

    @Synchronized
    fun upsertCharacter(projectId: String, character: DramaCharacter): VideoWorkspace {
        val workspace = load()
        // An unknown project returns the workspace unchanged and unsaved.
        val project = workspace.projects.firstOrNull { it.id == projectId } ?: return workspace
        val sanitized = character.copy(
            name = character.name.trim(),
            aliases = character.aliases.map { it.trim() }.filter { it.isNotBlank() }.distinct(),
            appearance = character.appearance.trim(),
            personality = character.personality.trim(),
            tags = character.tags.map { it.trim() }.filter { it.isNotBlank() }.distinct(),
            voiceProfileId = character.voiceProfileId.trim(),
            referenceAssetIds = character.referenceAssetIds.distinct(),
            updatedAt = System.currentTimeMillis()
        )
        // Matched by id. A replaced character keeps its position, and a new one goes at the end.
        val exists = project.characters.any { it.id == sanitized.id }
        val characters = if (exists) {
            project.characters.map { if (it.id == sanitized.id) sanitized else it }
        } else {
            project.characters + sanitized
        }
        return upsertProject(project.copy(characters = characters))
    }

}
