/*
 * Returns a character's id, for use as the key of each character item.
 */
package com.calsatec.ui.screens

import com.calsatec.model.DramaCharacter

internal object CharacterIdSelector : Function1<DramaCharacter, Any?> {
    override fun invoke(it: DramaCharacter): Any? {
        return it.id
    }
}
