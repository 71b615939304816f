/*
 * Creates a new selected-stage ID state starting at overview, the same stage that
 * DeleteProjectAction resets to.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object SelectedStageIdFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("overview")
    }
}
