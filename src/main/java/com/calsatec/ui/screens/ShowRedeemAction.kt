package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.Unit
import kotlin.jvm.functions.Function0

private class ShowRedeemAction(
    private val showRedeem: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        // Only ever sets true; closing the dialog must reset it elsewhere.
        showRedeem.value = true
    }
}
