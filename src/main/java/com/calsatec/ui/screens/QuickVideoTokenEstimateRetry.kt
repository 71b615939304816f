package com.calsatec.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Asks for the estimate again: the screen reloads it whenever the retry count changes. */
internal class QuickVideoTokenEstimateRetry(
    private val tokenEstimateLoadingState: MutableState<Boolean>,
    private val tokenEstimateRetryState: MutableIntState
) : () -> Unit {
    override fun invoke() {
        tokenEstimateLoadingState.value = true
        tokenEstimateRetryState.intValue += 1
    }
}
