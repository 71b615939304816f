/*
 * Renders one chip for a lazy list item. The index picks the character from items, and the label
 * shows the character's name and how many reference asset ids it has. The chip is selected when
 * the shot's characterIds contain the character id. A click runs a CharacterMentionToggle built
 * from the same shot, options, callback and prompt state, so the chip and the prompt toggle
 * together.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.calsatec.model.DramaCharacter
import com.calsatec.model.StoryboardShot

private class StoryboardCharacterChips(
    private val items: List<DramaCharacter>,
    private val shot: StoryboardShot,
    private val mentionOptions: List<StoryboardMentionOption>,
    private val onContentChange: (String, List<String>, List<String>) -> Unit,
    private val promptValue: MutableState<TextFieldValue>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val character = items[index]
        VideoChoiceChip(
            text = "${character.name} · ${character.referenceAssetIds.orEmpty().size}图",
            selected = shot.characterIds.orEmpty().contains(character.id),
            onClick = CharacterMentionToggle(
                character = character,
                shot = shot,
                mentionOptions = mentionOptions,
                onContentChange = onContentChange,
                promptValue = promptValue,
            ),
        )
    }
}
