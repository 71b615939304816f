/*
 * Any manual seconds change switches the mode to custom and clamps the value to 2..999; for
 * example, 1 becomes 2.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class ShotSecondsChange(
    private val modeState: MutableState<String>,
    private val secondsState: MutableState<Int>
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        modeState.value = "custom"
        secondsState.value = it.coerceIn(2, 999)
    }
}
