/*
 * Click callback that raises the showRecharge flag; it only sets true, so repeated clicks change
 * nothing.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class ShowRechargeAction(
    private val showRecharge: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        showRecharge.value = true
    }
}
