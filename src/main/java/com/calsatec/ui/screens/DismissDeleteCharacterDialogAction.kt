/*
 * Cancels a character deletion by clearing the pending ID, which hides the confirmation dialog.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import kotlin.jvm.functions.Function0

internal class DismissDeleteCharacterDialogAction constructor(
    private val confirmDeleteCharacterId: MutableState<String?>
) : Function0<Unit> {
    public override operator fun invoke() {
        confirmDeleteCharacterId.value = null
    }
}
