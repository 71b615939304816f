/*
 * Defines a reusable callback that, when run, adds one to a shared attempt counter.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class AttemptIncrementAction(
    private val attempt: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        attempt.value = attempt.value + 1
    }
}
