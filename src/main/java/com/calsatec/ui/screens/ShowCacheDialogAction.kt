/*
 * Packages a Compose boolean state as a Function0, so a caller can raise the flag without touching
 * the state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private val setShowCacheDialogFromAction: (MutableState<Boolean>, Boolean) -> Unit = { state, value ->
    state.value = value
}

internal class ShowCacheDialogAction(
    private val showCacheDialogDelegate: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * Always writes true and never toggles.
     */
    override fun invoke() { setShowCacheDialogFromAction(showCacheDialogDelegate, true) }
}
