/*
 * Callback that writes the chosen character into a shared nullable state, replacing any character
 * stored there before.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.DramaCharacter

internal class CharacterDeleteAction(
    private val deletingCharacter: MutableState<DramaCharacter?>,
) : Function1<DramaCharacter, Unit> {
    override fun invoke(it: DramaCharacter) {
        deletingCharacter.value = it
    }
}
