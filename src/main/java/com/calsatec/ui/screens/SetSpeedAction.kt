/*
 * Click handler that stores its fixed speed option, such as 1.5f, into the shared float state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableFloatState

private class SetSpeedAction(
    private val option: Float,
    private val speedState: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        speedState.floatValue = option
    }
}
