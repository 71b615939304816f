/*
 * Returns a character's id, usable as a list key selector.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaCharacter

private object DramaCharacterIdOf : (DramaCharacter) -> String {
    override fun invoke(it: DramaCharacter): String = it.id
}
