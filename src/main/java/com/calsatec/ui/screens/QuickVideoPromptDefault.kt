package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Initial state of the quick video prompt field.
 */
internal object QuickVideoPromptDefault : () -> MutableState<TextFieldValue> {

    /**
     * Empty text with the cursor at 0, in a new state on every call.
     */
    override fun invoke(): MutableState<TextFieldValue> = mutableStateOf(TextFieldValue(""))
}
