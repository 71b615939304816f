package com.calsatec.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * Initial state of the quick video duration.
 */
internal object QuickVideoDurationDefault : () -> MutableIntState {

    /**
     * Each call returns a new state that starts at 5.
     */
    override fun invoke(): MutableIntState = mutableIntStateOf(5)
}
