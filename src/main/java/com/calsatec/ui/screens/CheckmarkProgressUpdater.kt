/*
 * Sets a shared Compose state to the given checkmark progress, unclamped.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal fun updateCheckmarkProgress(progress: Float, progressState: MutableState<Float>) {
    progressState.value = progress
}
