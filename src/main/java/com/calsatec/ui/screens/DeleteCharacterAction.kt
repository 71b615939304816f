/*
 * Binds a character to a delete callback, so invoking this no-argument action passes that
 * character.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaCharacter

internal class DeleteCharacterAction(
    private val onDeleteCharacter: (DramaCharacter) -> Unit,
    private val character: DramaCharacter,
) : Function0<Unit> {
    override fun invoke() {
        onDeleteCharacter(character)
    }
}
