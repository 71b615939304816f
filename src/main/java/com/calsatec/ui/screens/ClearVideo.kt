/*
 * Callback object that empties the shared video text state whenever it is invoked.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
private class ClearVideo(
    private val video: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        video.value = ""
    }
}
