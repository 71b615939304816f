/*
 * Adds one to the shared image clear counter on each call, so readers of that state see a change.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class MainScreenBumpImageClearTrigger(
    private val imageClearTrigger: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        imageClearTrigger.value = imageClearTrigger.value + 1
    }
}
