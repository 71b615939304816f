/*
 * Click handler that flags the token estimate as loading and increments a retry counter, so each
 * retry produces a new counter value.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class TokenEstimateRetryClick(
    private val tokenEstimateLoading: MutableState<Boolean>,
    private val tokenEstimateRetry: MutableIntState
) : () -> Unit {
    override operator fun invoke() {
        tokenEstimateLoading.value = true
        tokenEstimateRetry.intValue = tokenEstimateRetry.intValue + 1
    }
}
