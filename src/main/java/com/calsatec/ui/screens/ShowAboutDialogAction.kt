/*
 * Gives a Compose boolean state a no-argument callback that switches it on.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private val setShowAboutDialogFromAction: (MutableState<Boolean>, Boolean) -> Unit = { state, value ->
    state.value = value
}

internal class ShowAboutDialogAction(
    private val showAboutDialogDelegate: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * Repeated calls keep writing true; nothing here sets it to false.
     */
    override fun invoke() { setShowAboutDialogFromAction(showAboutDialogDelegate, true) }
}
