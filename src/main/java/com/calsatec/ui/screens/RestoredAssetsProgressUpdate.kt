package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Publishes a history restore progress message to the UI state.
 */
internal class RestoredAssetsProgressUpdate(
    private val value: String,
    private val historyRestoreProgress: MutableState<String>,
) {

    /**
     * Replaces any earlier message, so the state holds only the latest one.
     */
    suspend operator fun invoke() {
        historyRestoreProgress.value = value
    }
}
