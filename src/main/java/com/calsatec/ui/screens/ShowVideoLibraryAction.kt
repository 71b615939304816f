/*
 * Exposes a flag-raising callback: each invoke sets the captured MutableState<Boolean> to true.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

/**
 * General setter that takes any value; the action always passes true.
 */
private val setShowVideoLibraryFromAction: (MutableState<Boolean>, Boolean) -> Unit = { state, value ->
    state.value = value
}

private class ShowVideoLibraryAction(
    private val showVideoLibraryDelegate: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() { setShowVideoLibraryFromAction(showVideoLibraryDelegate, true) }
}
