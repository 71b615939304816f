/*
 * Invoking the action writes true into the MutableState<Boolean> it was built with, through a
 * private setter lambda.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private val setShowLegalAgreementFromAction: (MutableState<Boolean>, Boolean) -> Unit = { state, value ->
    state.value = value
}

internal class ShowLegalAgreementAction(
    private val showLegalAgreementDelegate: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * Only true is ever written here.
     */
    override fun invoke() { setShowLegalAgreementFromAction(showLegalAgreementDelegate, true) }
}
