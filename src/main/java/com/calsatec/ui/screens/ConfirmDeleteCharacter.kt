/*
 * Function object that, given a character, stores its id in the shared state tracking which
 * character awaits delete confirmation.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.DramaCharacter

private class ConfirmDeleteCharacter(
    private val confirmDeleteCharacterId: MutableState<String?>
) : (DramaCharacter) -> Unit {
    override fun invoke(character: DramaCharacter) {
        confirmDeleteCharacterId.value = character.id
    }
}
