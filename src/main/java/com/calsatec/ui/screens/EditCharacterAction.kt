/*
 * Binds a character to an edit callback, so invoking this no-argument action passes that
 * character.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaCharacter

internal class EditCharacterAction(
    private val onEditCharacter: (DramaCharacter) -> Unit,
    private val character: DramaCharacter,
) : Function0<Unit> {
    override fun invoke() {
        onEditCharacter(character)
    }
}
