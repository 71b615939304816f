/*
 * Suggests which characters and project assets each storyboard shot refers to, and writes accepted
 * suggestions back into the shots. findMatches searches a shot's text fields for each character
 * name and each asset name or alias and returns one ProjectAssetMatch per hit, identified by a
 * shot/type/target key. applyMatches takes those matches plus the set of keys the caller accepted.
 * For each shot it first strips trailing @tokens that would repeat a name already in the prompt,
 * then inserts or appends each accepted token and merges character ids or reference asset ids.
 */
package com.calsatec.data

import com.calsatec.model.DramaCharacter
import com.calsatec.model.ProjectAsset
import com.calsatec.model.ProjectAssetCategory
import com.calsatec.model.StoryboardShot

object ProjectAssetMatcher {
    fun findMatches(
        shots: List<StoryboardShot>,
        characters: List<DramaCharacter>,
        projectAssets: List<ProjectAsset>,
        episodeId: String
    ): List<ProjectAssetMatch> {
        val suggestions = mutableListOf<ProjectAssetMatch>()
        // Characters are checked before assets for every shot, so a character hit always precedes
        // any asset hit in the list before sorting.
        shots.forEach { shot ->
            characters.filter { it.name.trim().length >= 2 }.forEach { character ->
                findEvidence(shot, listOf(character.name))?.let { (location, term) ->
                    suggestions += ProjectAssetMatch(
                        key = matchKey(shot.id, "character", character.id),
                        shotId = shot.id,
                        shotOrder = shot.order,
                        shotTitle = shot.title,
                        targetType = "character",
                        targetId = character.id,
                        targetName = character.name,
                        category = "person",
                        promptToken = "@${character.name}",
                        matchedTerm = term,
                        evidence = location,
                        referenceAssetIds = character.referenceAssetIds.orEmpty(),
                        priority = ProjectAssetCategory.defaultPriority("person")
                    )
                }
            }
            // An asset with no episodeIds applies to every episode; otherwise the episode being
            // matched must be listed.
            projectAssets
                .asSequence()
                .filter { it.name.isNotBlank() }
                .filter { it.episodeIds.orEmpty().isEmpty() || episodeId in it.episodeIds.orEmpty() }
                .forEach { asset ->
                    val names = (listOf(asset.name) + asset.aliases.orEmpty())
                        .map { it.trim() }
                        .filter { it.length >= 2 }
                        .distinctBy { it.lowercase() }
                        .sortedByDescending { it.length }
                    findEvidence(shot, names)?.let { (location, term) ->
                        suggestions += ProjectAssetMatch(
                            key = matchKey(shot.id, "project_asset", asset.id),
                            shotId = shot.id,
                            shotOrder = shot.order,
                            shotTitle = shot.title,
                            targetType = "project_asset",
                            targetId = asset.id,
                            targetName = asset.name,
                            category = asset.category,
                            promptToken = "@${asset.name}",
                            matchedTerm = term,
                            evidence = location,
                            referenceAssetIds = asset.referenceAssetIds.orEmpty(),
                            priority = asset.priority
                        )
                    }
                }
        }
        // distinctBy keeps the first match for a key. The sort is stable, so ties in shotOrder and
        // priority keep discovery order.
        return suggestions
            .distinctBy { it.key }
            .sortedWith(compareBy<ProjectAssetMatch> { it.shotOrder }.thenByDescending { it.priority })
    }

    fun applyMatches(
        shots: List<StoryboardShot>,
        matches: List<ProjectAssetMatch>,
        acceptedKeys: Set<String>
    ): List<StoryboardShot> {
        // No accepted keys returns the same list instance untouched.
        if (acceptedKeys.isEmpty()) return shots
        val acceptedByShot = matches
            .filter { it.key in acceptedKeys }
            .groupBy { it.shotId }
        return shots.map { shot ->
            val accepted = acceptedByShot[shot.id]
                .orEmpty()
                .sortedByDescending { it.priority }
            if (accepted.isEmpty()) return@map shot

            // Cleaning runs before insertion. A stale trailing "@Lee" is removed when "Lee"
            // already appears earlier, and insertMention then turns that bare "Lee" into the
            // token.
            var prompt = removeDuplicateTrailingMentions(shot.visualPrompt, accepted)
            val characterIds = shot.characterIds.orEmpty().toMutableList()
            val referenceAssetIds = shot.referenceAssetIds.orEmpty().toMutableList()
            accepted.forEach { match ->
                prompt = insertMention(prompt, match.promptToken, match.matchedTerm)
                if (match.targetType == "character") {
                    characterIds += match.targetId
                } else {
                    referenceAssetIds += match.referenceAssetIds
                }
            }
            // distinct keeps the first occurrence, so existing ids stay ahead of newly added ones.
            shot.copy(
                visualPrompt = prompt,
                characterIds = characterIds.distinct(),
                referenceAssetIds = referenceAssetIds.distinct()
            )
        }
    }

    private fun findEvidence(shot: StoryboardShot, terms: List<String>): Pair<String, String>? {
        if (terms.isEmpty()) return null
        val fields = listOf(
            "画面提示词" to shot.visualPrompt,
            "场景" to shot.scene,
            "分镜标题" to shot.title,
            "对白" to shot.dialogue,
            "旁白" to shot.narration
        )
        // Fields are checked in this fixed order and the first field with any hit decides. Within
        // that field, the first term in list order that occurs wins, compared without case. The
        // result pairs a readable evidence string with the term that was found.
        fields.forEach { (label, text) ->
            terms.firstOrNull { term -> text.contains(term, ignoreCase = true) }?.let { term ->
                return "${label}中出现“$term”" to term
            }
        }
        return null
    }

    private fun insertMention(prompt: String, token: String, matchedTerm: String): String {
        if (prompt.contains(token, ignoreCase = true)) return prompt
        // The lookbehind skips occurrences already written as a mention. For example, in "@Lee and
        // Lee", only the second "Lee" matches.
        val bareName = Regex("(?<!@)${Regex.escape(matchedTerm)}", RegexOption.IGNORE_CASE)
        return if (bareName.containsMatchIn(prompt)) {
            // For "Lee walks in" with token "@Lee", this yields "@Lee  walks in", and collapsing
            // the spaces gives "@Lee walks in".
            prompt.replaceFirst(bareName, "$token ").replace(Regex("[ \\t]{2,}"), " ").trim()
        } else {
            "${prompt.trimEnd()} $token".trim()
        }
    }

    // Drops trailing @mentions that are already present (as token or bare name) earlier in the prompt.
    private fun removeDuplicateTrailingMentions(
        prompt: String,
        acceptedMatches: List<ProjectAssetMatch>
    ): String {
        val tokens = acceptedMatches.distinctBy { it.promptToken }
        if (tokens.isEmpty()) return prompt
        val tokenByText = tokens.associateBy { it.promptToken }
        // Longest tokens come first in the alternation, so "@Lee Ann" is consumed whole rather
        // than as "@Lee".
        val tokenPattern = tokens
            .sortedByDescending { it.promptToken.length }
            .joinToString("|") { Regex.escape(it.promptToken) }
        val trimmedPrompt = prompt.trimEnd()
        // This finds only a run of whitespace-separated tokens at the very end. Without such a
        // run, the prompt is returned unchanged, including its trailing whitespace.
        val trailing = Regex("(?:\\s+(?:$tokenPattern))+$").find(trimmedPrompt)
            ?: return prompt

        val prefix = trimmedPrompt.substring(0, trailing.range.first).trimEnd()
        val tailTokens = Regex(tokenPattern)
            .findAll(trailing.value)
            .map { it.value }
            .filter { token ->
                val match = tokenByText[token] ?: return@filter true
                // A tail token is kept only if neither the token nor a bare targetName or
                // matchedTerm appears in the prefix. For "Lee walks in @Lee", the bare "Lee" drops
                // the tail and leaves "Lee walks in".
                prefix.contains(token, ignoreCase = true).not() &&
                    listOf(match.targetName, match.matchedTerm).filter { it.isNotBlank() }.none { text ->
                        Regex("(?<!@)${Regex.escape(text)}", RegexOption.IGNORE_CASE).containsMatchIn(prefix)
                    }
            }
            .toList()
        return buildString {
            append(prefix)
            if (tailTokens.isNotEmpty()) {
                // The separating space is added only when the prefix is not empty.
                if (isNotEmpty()) append(' ')
                append(tailTokens.joinToString(" "))
            }
        }.trim()
    }

    /**
     * Including targetType keeps a character and an asset that share an id from colliding.
     */
    private fun matchKey(shotId: String, targetType: String, targetId: String): String =
        "$shotId|$targetType|$targetId"
}
