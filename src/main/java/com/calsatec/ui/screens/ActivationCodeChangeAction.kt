/*
 * A text-field change callback that writes each edited value straight into the shared
 * activation-code state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ActivationCodeChangeAction(
    private val activationCode: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        activationCode.value = value
    }
}
