package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Initial state of the quick video H3 mode.
 */
internal object QuickVideoH3ModeDefault : () -> MutableState<String> {

    /**
     * Each call returns a new state that starts in "TEXT" mode.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("TEXT")
}
