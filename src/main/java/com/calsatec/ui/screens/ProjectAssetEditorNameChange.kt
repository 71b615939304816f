/*
 * Writes each new text field value into the shared name state and replaces the previous value.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class ProjectAssetEditorNameChange(
    private val name: MutableState<String>,
) : Function1<String, Unit> {

    override fun invoke(value: String) {
        name.value = value
    }
}
