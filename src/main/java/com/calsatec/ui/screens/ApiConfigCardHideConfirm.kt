/*
 * Dismiss callback that only hides the detection confirmation dialog, without starting detection.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

/** 关闭确认 Dialog */
internal class ApiConfigCardHideConfirm(
    private val showDetectConfirm: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showDetectConfirm.value = false
    }
}
