/*
 * Opens the character editor filled in from an existing character: invoking it copies the
 * character's id, name, appearance, personality and voice profile id into shared editor state,
 * then sets the editor's visibility flag.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.DramaCharacter

private class EditCharacter(
    private val editingCharacterId: MutableState<String?>,
    private val characterName: MutableState<String>,
    private val characterAppearance: MutableState<String>,
    private val characterPersonality: MutableState<String>,
    private val characterVoiceProfileId: MutableState<String>,
    private val showCharacterEditor: MutableState<Boolean>
) : (DramaCharacter) -> Unit {
    override fun invoke(character: DramaCharacter) {
        editingCharacterId.value = character.id
        characterName.value = character.name
        characterAppearance.value = character.appearance
        characterPersonality.value = character.personality
        characterVoiceProfileId.value = character.voiceProfileId
        // Set after every field is written, so the editor is shown holding this character's values
        // rather than leftovers from an earlier edit.
        showCharacterEditor.value = true
    }
}
