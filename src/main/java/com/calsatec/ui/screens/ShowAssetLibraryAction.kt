/*
 * Turns a held MutableState<Boolean> into a zero-argument function whose call sets that state to
 * true.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private val setShowAssetLibraryFromAction: (MutableState<Boolean>, Boolean) -> Unit = { state, value ->
    state.value = value
}

private class ShowAssetLibraryAction(
    private val showAssetLibraryDelegate: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * Writing the state lets Compose readers see the change.
     */
    override fun invoke() { setShowAssetLibraryFromAction(showAssetLibraryDelegate, true) }
}
