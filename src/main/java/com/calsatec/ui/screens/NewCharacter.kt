/*
 * Opens the character editor blank, ready for a new character: it clears the editing id and every
 * text field, then shows the editor.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class NewCharacter(
    private val editingCharacterId: MutableState<String?>,
    private val characterName: MutableState<String>,
    private val characterAppearance: MutableState<String>,
    private val characterPersonality: MutableState<String>,
    private val characterVoiceProfileId: MutableState<String>,
    private val showCharacterEditor: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Null here, where EditCharacter writes the chosen character's id, so no id from an
        // earlier edit stays selected.
        editingCharacterId.value = null
        characterName.value = ""
        characterAppearance.value = ""
        characterPersonality.value = ""
        characterVoiceProfileId.value = ""
        showCharacterEditor.value = true
    }
}
