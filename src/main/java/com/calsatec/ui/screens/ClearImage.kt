/*
 * Callback object that empties the shared image text state whenever it is invoked.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
private class ClearImage(
    private val image: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        image.value = ""
    }
}
