/*
 * Cancels a pending delete by passing null to setPendingDeleteConfig, leaving the configs and
 * saved selections untouched.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.ApiConfig

internal class CancelDeleteAction(
    private val pendingDeleteConfig: MutableState<ApiConfig?>,
) : Function0<Unit> {
    override fun invoke() {
        setPendingDeleteConfig(pendingDeleteConfig, null)
    }
}
