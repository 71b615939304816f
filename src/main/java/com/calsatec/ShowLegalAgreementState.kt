/*
 * Supplies a fresh Compose boolean state, initially false, on every invocation.
 */
package com.calsatec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ShowLegalAgreementState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(value = false)
}
