/*
 * Lets a plain callback set a shared MutableState<Boolean> to true.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Assigning the value lets Compose readers of the state see the change.
 */
private val setShowFeedbackFromAction: (MutableState<Boolean>, Boolean) -> Unit = { state, value ->
    state.value = value
}

internal class ShowFeedbackAction(
    private val showFeedbackDelegate: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() { setShowFeedbackFromAction(showFeedbackDelegate, true) }
}
