/*
 * A no-argument action that dismisses the pending edit confirmation by setting its shared task
 * state to null.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearEditConfirmTaskAction(
    private val editConfirmTask: MutableState<com.calsatec.model.ImageGenerationTask?>,
) : () -> Unit {

    override fun invoke() {
        return editConfirmTask.let { it.value = null }
    }

}
