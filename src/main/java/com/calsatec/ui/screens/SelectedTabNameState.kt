/*
 * Each call creates a new, independent state holder starting at "DIALOGUE", so separate calls
 * share nothing.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedTabNameState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("DIALOGUE")
    }
}
