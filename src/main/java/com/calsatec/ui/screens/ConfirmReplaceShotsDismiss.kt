/*
 * Dismiss callback that passes false for the shared replace-shots confirmation flag through
 * setConfirmReplaceShots.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ConfirmReplaceShotsDismiss(
    private val confirmReplaceShots: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setConfirmReplaceShots(confirmReplaceShots, false)
    }
}
