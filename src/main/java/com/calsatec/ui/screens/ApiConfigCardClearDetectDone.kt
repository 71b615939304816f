/*
 * Callback that resets the shared detection-finished flag to false when invoked.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ApiConfigCardClearDetectDone(
    private val detectDone: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        detectDone.value = false
    }
}
