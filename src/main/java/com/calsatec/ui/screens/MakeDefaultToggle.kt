/*
 * Callback object that writes each boolean it receives into the shared makeDefault state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class MakeDefaultToggle(private val makeDefault: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        makeDefault.value = checked
    }
}
