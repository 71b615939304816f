/*
 * Turns a shot's dialogue and narration text into speech lines, each with a speaker and voice
 * profile. fromShot emits all dialogue lines first, then all narration lines. A dialogue speaker
 * comes from a "name: text" prefix, checked against character names and aliases, or else from the
 * shot's single character. dialogueText and narrationText rejoin the non-blank lines of one type.
 */
package com.calsatec.data

import com.calsatec.model.DramaCharacter
import com.calsatec.model.ShotSpeechLine
import com.calsatec.model.StoryboardShot
import java.util.UUID

object ShotSpeechPlanner {
    fun fromShot(
        shot: StoryboardShot,
        characters: List<DramaCharacter>,
        narratorVoiceProfileId: String = ""
    ): List<ShotSpeechLine> {
        val lines = mutableListOf<ShotSpeechLine>()
        // Names and aliases are deduplicated ignoring case, keeping the first spelling seen, so
        // each name appears once in the alternation.
        val names = characters
            .flatMap { listOf(it.name) + it.aliases }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase() }
        // Longest names first so the alternation prefers the most specific match
        val namePattern = names
            .sortedByDescending { it.length }
            .joinToString("|") { Regex.escape(it) }
            .takeIf { it.isNotBlank() }
        // This is null when no character has a non-blank name, so every row falls through to
        // anySpeech; both ASCII and full-width colons are accepted.
        val explicitSpeech = namePattern?.let { Regex("""^\s*($it)\s*[：:]\s*(.+)$""", RegexOption.IGNORE_CASE) }
        // Fallback: any short "speaker: text" prefix, even for unknown speakers
        val anySpeech = Regex("""^\s*([^：:\n]{1,24})\s*[：:]\s*(.+)$""")

        shot.dialogue
            .replace("\r\n", "\n")
            .lines()
            .forEach { row ->
                val cleanRow = row.trim()
                if (cleanRow.isBlank()) return@forEach

                // A row such as "Anna: hi" still splits through anySpeech when Anna is unknown,
                // giving speaker "Anna" with an empty voice profile.
                val matched = explicitSpeech?.matchEntire(cleanRow) ?: anySpeech.matchEntire(cleanRow)
                // Without a prefix, the speaker is inferred only when the shot lists exactly one
                // character id; otherwise it stays blank and the title is the bare text.
                val speakerName = matched?.groupValues?.getOrNull(1)
                    ?: shot.characterIds.singleOrNull()?.let { id -> characters.firstOrNull { it.id == id }?.name }
                    .orEmpty()
                val text = matched?.groupValues?.getOrNull(2) ?: cleanRow
                val speaker = resolveCharacter(characters, speakerName)
                lines += ShotSpeechLine(
                    id = UUID.randomUUID().toString(),
                    type = "dialogue",
                    speaker = speaker?.name ?: speakerName,
                    text = text.trim(),
                    voiceProfileId = speaker?.voiceProfileId.orEmpty(),
                    title = if (speakerName.isBlank()) text.trim() else "${speaker?.name ?: speakerName}：${text.trim()}"
                )
            }

        // A leading narrator label with either colon is stripped, so the title does not repeat it.
        shot.narration
            .replace("\r\n", "\n")
            .lines()
            .forEach { row ->
                val text = row.trim()
                    .removePrefix("旁白：")
                    .removePrefix("旁白:")
                    .trim()
                if (text.isBlank()) return@forEach
                lines += ShotSpeechLine(
                    id = UUID.randomUUID().toString(),
                    type = "narration",
                    speaker = "旁白",
                    text = text,
                    voiceProfileId = narratorVoiceProfileId,
                    title = "旁白：$text"
                )
            }
        return lines
    }

    fun dialogueText(lines: List<ShotSpeechLine>): String = lines
        .filter { it.type == "dialogue" && it.text.isNotBlank() }
        .joinToString("\n") { line ->
            if (line.speaker.isBlank()) line.text.trim() else "${line.speaker.trim()}：${line.text.trim()}"
        }

    fun narrationText(lines: List<ShotSpeechLine>): String = lines
        .filter { it.type == "narration" && it.text.isNotBlank() }
        .joinToString("\n") { "旁白：${it.text.trim()}" }

    /**
     * Returns the first character whose name or any alias equals the trimmed name, ignoring case.
     */
    private fun resolveCharacter(characters: List<DramaCharacter>, name: String): DramaCharacter? {
        val wanted = name.trim()
        return characters.firstOrNull { character ->
            character.name.equals(wanted, ignoreCase = true) ||
                character.aliases.any { it.equals(wanted, ignoreCase = true) }
        }
    }
}
