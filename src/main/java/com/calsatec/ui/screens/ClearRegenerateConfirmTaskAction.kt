/*
 * A no-argument action that dismisses the pending regenerate confirmation by setting its shared
 * task state to null.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearRegenerateConfirmTaskAction(
    private val regenerateConfirmTask: MutableState<com.calsatec.model.ImageGenerationTask?>,
) : () -> Unit {

    override fun invoke() {
        return regenerateConfirmTask.let { it.value = null }
    }

}
