/*
 * Creates a new Compose integer state starting at 0, using the int-specialized state that avoids
 * boxing.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

private object SelectedSectionStateFactory : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
