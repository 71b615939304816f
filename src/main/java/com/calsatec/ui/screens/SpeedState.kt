/*
 * Remembers a speed value in float state, starting at 1f, and saves it across recreation through
 * rememberSaveable.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
private fun rememberSpeedState(): MutableFloatState = rememberSaveable { mutableFloatStateOf(1f) }
