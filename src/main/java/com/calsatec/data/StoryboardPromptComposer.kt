/*
 * Builds a labelled, line-per-field text prompt from a storyboard shot, and reads video parameters
 * (ratio, resolution, duration) back out of free prompt text. prepareAppliedShot runs the steps in
 * a fixed order: compose the prompt, tag known names with "@", parse parameters from that prompt,
 * then derive reference IDs from the "@" mentions. Duration detection tries three patterns in
 * turn: timecode ranges, then plain or Chinese-numeral ranges, then a single "N秒" value. The first
 * pattern that finds anything decides the result. Nothing is held between calls, and each step
 * returns a modified copy of the shot.
 */
package com.calsatec.data

import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject

object StoryboardPromptComposer {
    fun compose(shot: StoryboardShot): String {
        val lines = mutableListOf<String>()
        // Trims the value and skips it if blank, so empty fields produce no line; otherwise it
        // writes "label：value" with a full-width colon.
        fun add(label: String, value: String) {
            value.trim().takeIf { it.isNotBlank() }?.let { lines.add("$label：$it") }
        }

        add("画面", shot.visualPrompt)
        add("场景", shot.scene)
        add("地点", shot.location)
        add("时间", shot.timeOfDay)
        add("景别", shot.shotSize)
        add("运镜", shot.camera)
        add("机位", shot.cameraAngle)
        add("构图", shot.composition)
        add("人物动作", shot.action)
        add("人物表情", shot.emotion)
        add("光线", shot.lighting)
        add("对白", shot.dialogue)
        add("旁白", shot.narration)
        add("字幕", shot.subtitle)
        if (shot.audioCues.isNotEmpty()) add("音效", shot.audioCues.joinToString("；"))
        add("BGM", shot.bgmCue)
        add("转场", shot.transition)
        add("剪辑节奏", shot.editingPace)
        add("首帧提示词", shot.firstFramePrompt)
        add("开场状态", shot.entryState)
        add("结束状态", shot.exitState)
        add("连续性", shot.continuityNotes)
        // These three parameter lines are always written, even when the ratio or resolution is
        // empty. applyPromptParameters and stripVideoParameterLines later match exactly these
        // formats.
        lines.add("尺寸：${shot.ratio}")
        lines.add("清晰度：${shot.resolution}")
        lines.add("时长：${shot.durationSeconds}秒")

        // Trims each line, drops blank ones and keeps only the first copy of any repeated line
        // before joining with newlines.
        return lines.map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString("\n")
    }

    fun prepareAppliedShot(shot: StoryboardShot, index: Int, project: VideoProject): StoryboardShot {
        // Durations below 2 are raised to 2; for example, 0 becomes 2.
        val repairedDuration = shot.durationSeconds.coerceAtLeast(2)
        // A non-positive source number falls back to the 1-based position; for example, index 3
        // gives 4.
        val sourceNumber = shot.sourceShotNumber
            .takeIf { it > 0 }
            ?: (index + 1)
        // The prompt is composed from the repaired duration so that its "时长" line matches the
        // shot's durationSeconds.
        val promptWithAssets = addKnownAssetMentions(compose(shot.copy(durationSeconds = repairedDuration)), project)
        // Order matters here. durationMode is set to "custom" first, so applyPromptParameters
        // keeps the repaired duration and only reads ratio and resolution from the prompt.
        // syncReferences then sees the "@" mentions added above.
        return syncReferences(
            applyPromptParameters(
                shot.copy(
                    order = index,
                    sourceShotNumber = sourceNumber,
                    title = "分镜 $sourceNumber · ${repairedDuration}秒",
                    visualPrompt = promptWithAssets,
                    changedFields = listOf("visual_prompt"),
                    durationSeconds = repairedDuration,
                    durationMode = "custom",
                    parameterMode = "custom",
                    reviewStatus = "approved"
                )
            ),
            project
        )
    }

    fun applyPromptParameters(
        shot: StoryboardShot,
        preserveSelectedParameters: Boolean = false
    ): StoryboardShot {
        val prompt = shot.visualPrompt
        // Requires a label before the ratio. For example, "尺寸：16:9" yields "16:9", and only the
        // first match counts.
        val ratioMatch = Regex(
            """(?:画面比例|比例|尺寸)\s*[：:]?\s*(\d{1,2})\s*[:：]\s*(\d{1,2})""",
            RegexOption.IGNORE_CASE
        ).find(prompt)
        val detectedRatio = ratioMatch?.let { "${it.groupValues[1]}:${it.groupValues[2]}" }
        // The value found is normalized; for example, "高" becomes "1080p" and "2k" becomes "2K".
        val detectedResolution = Regex(
            """(?:清晰度|分辨率|画质)\s*[：:]?\s*(自动|480p|512p|540p|720p|768p|1080p|1k|2k|4k|低|中|高)""",
            RegexOption.IGNORE_CASE
        ).find(prompt)?.groupValues?.getOrNull(1)?.let(::normalizeResolution)
        val detectedDuration = detectPromptDuration(prompt)?.effectiveSeconds
        // True when the prompt states the duration as automatic, such as "时长：自动".
        val autoDuration = Regex(
            """(?:时长|秒数)\s*[：:]?\s*自动""",
            RegexOption.IGNORE_CASE
        ).containsMatchIn(prompt)
        // 仅在时长为自动模式时采用提示词中识别出的时长
        val applyDetectedDuration = shot.durationMode == "auto" && detectedDuration != null
        // The preserve flag keeps the shot's own ratio and resolution. Duration follows only the
        // durationMode rule above.
        val ratio = if (preserveSelectedParameters) {
            shot.ratio
        } else {
            detectedRatio ?: shot.ratio
        }
        val resolution = if (preserveSelectedParameters) {
            shot.resolution
        } else {
            detectedResolution ?: shot.resolution
        }
        val duration = if (applyDetectedDuration && detectedDuration != null) {
            detectedDuration
        } else {
            shot.durationSeconds
        }
        // Automatic text wins unless preserving. Otherwise, a duration applied from the prompt
        // switches the mode to "custom". Example: mode "auto" with "5秒" in the prompt gives 5
        // seconds and mode "custom".
        val durationMode = when {
            autoDuration && !preserveSelectedParameters -> "auto"
            applyDetectedDuration -> "custom"
            else -> shot.durationMode
        }
        return shot.copy(
            changedFields = listOf("visual_prompt"),
            durationSeconds = duration,
            durationMode = durationMode,
            parameterMode = "custom",
            ratio = ratio,
            resolution = resolution
        )
    }

    fun embedVideoParameterMetadata(prompt: String, shot: StoryboardShot): String {
        val cleanPrompt = stripVideoParameterLines(prompt)
        val detectedDuration = detectPromptDuration(prompt)
        // Auto mode with a duration in the prompt writes that duration, auto mode without one
        // writes "自动", and custom mode writes durationSeconds clamped to 2..999.
        val durationText = if (shot.durationMode == "auto" && detectedDuration != null) {
            "${detectedDuration.effectiveSeconds}秒"
        } else if (shot.durationMode == "auto") {
            "自动"
        } else {
            "${shot.durationSeconds.coerceIn(2, 999)}秒"
        }
        // Old parameter lines are stripped first, so repeated calls replace the parameter lines
        // instead of stacking them. A blank prompt leaves only the three parameter lines.
        return listOf(
            cleanPrompt,
            "尺寸：${shot.ratio}",
            "清晰度：${shot.resolution}",
            "时长：$durationText"
        ).filter { it.isNotBlank() }.joinToString("\n").trim()
    }

    fun detectPromptDuration(prompt: String): PromptDurationMatch? {
        if (prompt.isBlank()) return null
        // Minute:second ranges, for example "0:05-0:12", give 5 to 12. A match with seconds
        // outside 0..59 is dropped. With several ranges, the lowest start and the highest end are
        // combined.
        val timecodeRanges = Regex(
            """(?<!\d)(\d{1,2}):(\d{2})\s*(?:-|–|—|~|～|至|到)\s*(\d{1,2}):(\d{2})(?!\d)""",
            RegexOption.IGNORE_CASE
        ).findAll(prompt).mapNotNull { match ->
            val startMinutes = match.groupValues[1].toIntOrNull() ?: return@mapNotNull null
            val startSeconds = match.groupValues[2].toIntOrNull() ?: return@mapNotNull null
            val endMinutes = match.groupValues[3].toIntOrNull() ?: return@mapNotNull null
            val endSeconds = match.groupValues[4].toIntOrNull() ?: return@mapNotNull null
            if (startSeconds !in 0..59 || endSeconds !in 0..59) return@mapNotNull null
            val start = startMinutes * 60 + startSeconds
            val end = endMinutes * 60 + endSeconds
            minOf(start, end).coerceIn(0, 999) to maxOf(start, end).coerceIn(0, 999)
        }.toList()
        if (timecodeRanges.isNotEmpty()) {
            return PromptDurationMatch(
                minSeconds = timecodeRanges.minOf { it.first },
                maxSeconds = timecodeRanges.maxOf { it.second }
            )
        }
        // Number ranges may use Arabic or Chinese numerals, and "秒" is optional. For example,
        // "3到八秒" gives 3 to 8.
        val timelineRanges = Regex(
            """((?:\d{1,3}|[零〇一二两三四五六七八九十百千万]+))\s*(?:-|–|—|~|～|至|到)\s*((?:\d{1,3}|[零〇一二两三四五六七八九十百千万]+))\s*秒?""",
            RegexOption.IGNORE_CASE
        ).findAll(prompt).mapNotNull { match ->
            val start = parseDurationNumber(match.groupValues[1])
            val end = parseDurationNumber(match.groupValues[2])
            if (start == null || end == null) {
                null
            } else {
                val clampedStart = minOf(start, end).coerceIn(0, 999)
                val clampedEnd = maxOf(start, end).coerceIn(0, 999)
                clampedStart to clampedEnd.coerceAtLeast(clampedStart)
            }
        }.toList()
        if (timelineRanges.isNotEmpty()) {
            return PromptDurationMatch(
                minSeconds = timelineRanges.minOf { it.first },
                maxSeconds = timelineRanges.maxOf { it.second }
            )
        }
        // The label is optional, so the first "N秒" anywhere in the prompt is used. The value is
        // clamped to 2..999, while range values above are clamped only to 0..999.
        val singleDuration = Regex(
            """(?:时长|秒数|持续|约|大约|视频长度)?\s*((?:\d{1,3}|[零〇一二两三四五六七八九十百千万]+))\s*秒""",
            RegexOption.IGNORE_CASE
        ).find(prompt)?.groupValues?.getOrNull(1)?.let(::parseDurationNumber) ?: return null
        val clamped = singleDuration.coerceIn(2, 999)
        return PromptDurationMatch(clamped, clamped)
    }

    internal fun parseDurationNumber(value: String): Int? {
        // Arabic digits are tried first; otherwise the string is read as Chinese numerals.
        return value.toIntOrNull() ?: parseChineseNumber(value)
    }

    private fun parseChineseNumber(value: String): Int? {
        if (value.isBlank()) return null
        val digits = mapOf(
            '零' to 0, '〇' to 0, '一' to 1, '二' to 2, '两' to 2,
            '三' to 3, '四' to 4, '五' to 5, '六' to 6,
            '七' to 7, '八' to 8, '九' to 9
        )
        // A string made only of digit characters is read place by place; for example, "二〇二" gives
        // 202.
        if (value.all { it in digits }) {
            return value.fold(0) { acc, char -> acc * 10 + (digits[char] ?: return null) }
        }
        // Otherwise units add to a section; for example, "三百二十五" gives 300 + 20, then the trailing
        // 5, for 325. A unit with no digit before it counts as 1, so "十二" gives 12.
        var total = 0
        var section = 0
        var number = 0
        value.forEach { char ->
            val digit = digits[char]
            if (digit != null) {
                number = digit
                return@forEach
            }
            when (char) {
                '十' -> section += (if (number == 0) 1 else number) * 10
                '百' -> section += (if (number == 0) 1 else number) * 100
                '千' -> section += (if (number == 0) 1 else number) * 1000
                '万' -> {
                    // "万" multiplies everything gathered so far by 10000; for example, "两万三" gives
                    // 20000 + 3.
                    total += (section + number) * 10000
                    section = 0
                }
                else -> return null
            }
            number = 0
        }
        // Any character that is neither a digit nor a unit returns null from inside the loop, and
        // a total of zero also yields null.
        return (total + section + number).takeIf { it > 0 }
    }

    data class PromptDurationMatch(
        val minSeconds: Int,
        val maxSeconds: Int
    ) {
        /**
         * A single value is used as is (at least 2). A range uses its span, at least 2; for
         * example, 3–8 gives 5 and 10–11 gives 2.
         */
        val effectiveSeconds: Int
            get() = if (minSeconds == maxSeconds) maxSeconds.coerceAtLeast(2)
            else (maxSeconds - minSeconds).coerceAtLeast(2)

        val display: String
            get() = if (minSeconds == maxSeconds) "${maxSeconds}秒" else "$minSeconds-${maxSeconds}秒"
    }

    /**
     * Removes only lines that consist entirely of a ratio, resolution or duration setting.
     * Parameters mentioned inside other text are kept.
     */
    fun stripVideoParameterLines(prompt: String): String {
        return prompt.lines()
            .filterNot { line ->
                val text = line.trim()
                text.matches(Regex("""(?:画面比例|比例|尺寸)\s*[：:]?\s*\d{1,2}\s*[:：]\s*\d{1,2}""", RegexOption.IGNORE_CASE)) ||
                    text.matches(Regex("""(?:清晰度|分辨率|画质)\s*[：:]?\s*(?:自动|480p|512p|540p|720p|768p|1080p|1k|2k|4k|低|中|高)""", RegexOption.IGNORE_CASE)) ||
                    text.matches(Regex("""(?:时长|秒数)\s*[：:]?\s*(?:自动|\d{1,3}\s*秒?)""", RegexOption.IGNORE_CASE))
            }
            .joinToString("\n")
            .trim()
    }

    fun syncReferences(shot: StoryboardShot, project: VideoProject): StoryboardShot {
        val prompt = shot.visualPrompt
        val mentionedCharacters = project.characters.filter { character ->
            containsToken(prompt, character.name)
        }
        val mentionedProjectAssets = project.projectAssets.filter { asset ->
            containsToken(prompt, asset.name)
        }
        val mentionedReferenceAssets = project.referenceAssets.filter { asset ->
            containsToken(prompt, asset.name)
        }
        val validManualAssetIds = shot.manualReferenceAssetIds.filter { id ->
            project.referenceAssets.any { it.id == id }
        }
        val autoAssetIds = buildList {
            addAll(validManualAssetIds)
            mentionedCharacters.forEach { addAll(it.referenceAssetIds) }
            mentionedProjectAssets.forEach { addAll(it.referenceAssetIds) }
            mentionedReferenceAssets.forEach { add(it.id) }
        }
        val referenceIds = autoAssetIds
            .filter { it.isNotBlank() }
            .filter { it != shot.firstFrameReferenceAssetId && it != shot.lastFrameReferenceAssetId }
            .distinct()

        return shot.copy(
            referenceAssetIds = referenceIds,
            manualReferenceAssetIds = validManualAssetIds,
            characterIds = mentionedCharacters.map { it.id },
            projectAssetIds = mentionedProjectAssets.map { it.id }
        )
    }

    private fun containsToken(prompt: String, name: String): Boolean {
        if (name.isBlank()) return false
        // 使用严格的 token 边界：@ 后紧跟资产名，且后边是空白、标点或字符串结束。
        val escaped = Regex.escape(name)
        // The name must be followed by whitespace, one of the listed punctuation marks or the end
        // of the text. For example, "@林，" matches but "@林川" does not match the name "林".
        val pattern = Regex(
            """@$escaped(?=\s|$|[，。,.！？!?；;：:-])""",
            RegexOption.IGNORE_CASE
        )
        return pattern.containsMatchIn(prompt)
    }

    private fun addKnownAssetMentions(prompt: String, project: VideoProject): String {
        var result = prompt
        // Candidates are sorted by their longest matcher, so longer names are tagged before
        // shorter names they contain.
        val candidates = buildList {
            project.characters.forEach { character ->
                add(character.name to (listOf(character.name) + character.aliases))
            }
            project.projectAssets.forEach { asset ->
                add(asset.name to (listOf(asset.name) + asset.aliases))
            }
        }.sortedByDescending { (_, matchers) -> matchers.maxOfOrNull(String::length) ?: 0 }
        candidates.forEach { (displayName, matchers) ->
            if (displayName.isBlank() || containsToken(result, displayName)) return@forEach
            // Ignores matchers shorter than two characters and picks the first one, in the order
            // name then aliases, that appears without a preceding "@".
            val matchedName = matchers
                .filter { it.length >= 2 }
                .firstOrNull { name ->
                    Regex("(?<!@)${Regex.escape(name)}", RegexOption.IGNORE_CASE)
                        .containsMatchIn(result)
                }
                ?: return@forEach
            // Only the first occurrence is replaced, and it always becomes "@" plus the canonical
            // name, even when an alias matched.
            result = Regex("(?<!@)${Regex.escape(matchedName)}", RegexOption.IGNORE_CASE)
                .replaceFirst(result, "@$displayName")
        }
        return result
    }

    /**
     * Maps the word levels to pixel heights, "自动" to "auto", and uppercases "k", so "4k" becomes
     * "4K".
     */
    private fun normalizeResolution(value: String): String = when (value.lowercase()) {
        "低" -> "480p"
        "中" -> "720p"
        "高" -> "1080p"
        "自动" -> "auto"
        else -> value.lowercase().replace("k", "K")
    }
}
