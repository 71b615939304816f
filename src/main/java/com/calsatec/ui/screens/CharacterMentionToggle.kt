/*
 * Toggles a character's "@name" mention in the storyboard prompt. If the shot already lists the
 * character id, the token is removed; otherwise it is appended. Either way the prompt is replaced
 * with the cursor at the end. The resolver's pair supplies the ids for onContentChange, with this
 * character's id removed from or added to the character list.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.calsatec.model.DramaCharacter
import com.calsatec.model.StoryboardShot

internal class CharacterMentionToggle(
    private val character: DramaCharacter,
    private val shot: StoryboardShot,
    private val mentionOptions: List<StoryboardMentionOption>,
    private val onContentChange: (String, List<String>, List<String>) -> Unit,
    private val promptValue: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        val token = "@${character.name}"
        val oldText = promptValue.value.text
        // Selection is judged from the captured shot rather than the prompt text, so this check
        // and the one below give the same answer within one call.
        val next = if (shot.characterIds.orEmpty().contains(character.id)) {
            removeStoryboardToken(oldText, token)
        } else {
            appendStoryboardToken(oldText, token)
        }
        promptValue.value = TextFieldValue(next, TextRange(next.length))
        val emitted = resolveStoryboardMentionsPreservingHidden(
            text = next,
            oldText = oldText,
            options = mentionOptions,
            characterIds = shot.characterIds.orEmpty(),
            assetIds = shot.referenceAssetIds.orEmpty(),
        )
        onContentChange(
            next,
            if (shot.characterIds.orEmpty().contains(character.id)) {
                // distinct() keeps the id from appearing twice if the resolver already returned
                // it.
                emitted.first - character.id
            } else {
                (emitted.first + character.id).distinct()
            },
            emitted.second,
        )
    }
}
