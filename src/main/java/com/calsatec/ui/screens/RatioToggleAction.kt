/*
 * Toggles one ratio in a temporary selection list. When checked is true, every copy of the ratio
 * is removed; otherwise one copy is appended.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class RatioToggleAction(
    private val checked: Boolean,
    private val ratio: String,
    private val tmpRatiosState: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        tmpRatiosState.value = if (checked) {
            tmpRatiosState.value.filter { it != ratio }.toMutableList()
        } else {
            (tmpRatiosState.value + ratio).toMutableList()
        }
    }
}
