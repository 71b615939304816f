/*
 * Click callback that passes true, with the showCreditDetails state, to setShowCreditDetails.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class VideoModelPickerShowCreditDetails(
    private val showCreditDetails: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowCreditDetails(showCreditDetails, true)
    }
}
