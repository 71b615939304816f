/*
 * Callback that closes the log view by setting the selected log batch id to null.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearLogsBatchAction(
    private val logsBatchId: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        logsBatchId.value = null
    }
}
