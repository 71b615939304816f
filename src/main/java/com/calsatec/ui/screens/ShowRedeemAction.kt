/*
 * Click callback that raises the showRedeem flag; it never sets it back to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class ShowRedeemAction(
    private val showRedeem: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        showRedeem.value = true
    }
}
