package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Initial state of the quick video duration mode.
 */
internal object QuickVideoDurationModeDefault : () -> MutableState<String> {

    /**
     * Each call returns a new state that starts in "custom" mode.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("custom")
}
