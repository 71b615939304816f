/*
 * Click callback that inverts the hidden flag on each call, so two clicks restore the starting
 * value.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class ToggleHiddenAction(
    private val hidden: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        hidden.value = hidden.value.not()
    }
}
