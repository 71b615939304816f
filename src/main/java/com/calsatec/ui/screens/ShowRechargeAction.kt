package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.Unit
import kotlin.jvm.functions.Function0

private class ShowRechargeAction(
    private val showRecharge: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        showRecharge.value = true
    }
}
