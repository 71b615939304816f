/*
 * Acts as a no-argument function that, when called, copies the payment method's pay type into
 * shared Compose state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.RechargePaymentMethod

internal class SelectPayTypeAction(
    private val method: RechargePaymentMethod,
    private val selectedPayType: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Every call overwrites the previous selection.
        selectedPayType.value = method.payType
    }
}
