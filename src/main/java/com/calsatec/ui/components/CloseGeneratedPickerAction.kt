/*
 * Hides the generated-image picker by clearing the shared visibility flag it was built with.
 */
package com.calsatec.ui.components

import androidx.compose.runtime.MutableState

internal class CloseGeneratedPickerAction(
    private val showGeneratedPicker: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showGeneratedPicker.value = false
    }
}
