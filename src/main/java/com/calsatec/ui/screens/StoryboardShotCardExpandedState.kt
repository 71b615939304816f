/*
 * Each call creates a new state holder that starts collapsed, set to false.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object StoryboardShotCardExpandedState : () -> MutableState<Boolean> by { mutableStateOf(false) }
