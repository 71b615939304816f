/*
 * Returns a character's id as an untyped value, in the shape of a key function.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaCharacter

private class CharacterAssetRowIdSelector : (DramaCharacter) -> Any? {
    override fun invoke(character: DramaCharacter): Any? = character.id
}
