/*
 * Shows the video token estimate card as a lazy-list item. It reads the shared estimate, loading
 * and error states and passes them to VideoTokenEstimateCard. Retry is handed over as a
 * QuickVideoTokenEstimateRetry built over the loading state and the retry counter.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calsatec.data.VideoTokenEstimate
import com.calsatec.data.VideoTokenEstimateKey

internal class QuickVideoTokenEstimateItem(
    private val tokenEstimateKey: VideoTokenEstimateKey,
    private val tokenEstimateLoadingState: MutableState<Boolean>,
    private val tokenEstimateRetryState: MutableIntState,
    private val tokenEstimateState: MutableState<VideoTokenEstimate?>,
    private val tokenEstimateErrorState: MutableState<String?>
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        // Reading each state's value here subscribes this composable to it, so a change to the
        // estimate, the loading flag or the error recomposes the card.
        val tokenEstimate = tokenEstimateState.value
        val tokenEstimateLoading = tokenEstimateLoadingState.value
        val tokenEstimateError = tokenEstimateErrorState.value
        // References count as present only when the key's reference list has at least one entry;
        // an empty list passes false.
        val modalityEstimateEnabled = tokenEstimateKey.references.isNotEmpty()
        // Keyed on the two state objects themselves, so the retry object is rebuilt only when
        // different state instances arrive, not when their values change.
        val retryTokenEstimate = remember(tokenEstimateLoadingState, tokenEstimateRetryState) {
            QuickVideoTokenEstimateRetry(
                tokenEstimateLoadingState = tokenEstimateLoadingState,
                tokenEstimateRetryState = tokenEstimateRetryState
            )
        }
        VideoTokenEstimateCard(
            estimate = tokenEstimate,
            loading = tokenEstimateLoading,
            error = tokenEstimateError.orEmpty(),
            hasReferences = modalityEstimateEnabled,
            onRetry = retryTokenEstimate
        )
    }
}
