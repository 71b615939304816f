/*
 * Binds one character to the delete callback, so a click with no arguments deletes that character.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaCharacter

private class CharacterDeleteClick(
    private val onDeleteCharacter: (DramaCharacter) -> Unit,
    private val character: DramaCharacter
) : () -> Unit {
    override fun invoke() {
        onDeleteCharacter(character)
    }
}
