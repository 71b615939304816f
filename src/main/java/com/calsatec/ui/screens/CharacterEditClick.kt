/*
 * Binds one character to the edit callback as a click handler that takes no arguments.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaCharacter

private class CharacterEditClick(
    private val onEditCharacter: (DramaCharacter) -> Unit,
    private val character: DramaCharacter
) : () -> Unit {
    override fun invoke() {
        onEditCharacter(character)
    }
}
