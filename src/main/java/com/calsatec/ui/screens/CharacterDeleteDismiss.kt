/*
 * Cancels a pending character deletion by clearing the held character, leaving the workspace
 * unchanged.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.DramaCharacter

internal class CharacterDeleteDismiss(
    private val deletingCharacter: MutableState<DramaCharacter?>
) : () -> Unit {
    override fun invoke() {
        deletingCharacter.value = null
    }
}
