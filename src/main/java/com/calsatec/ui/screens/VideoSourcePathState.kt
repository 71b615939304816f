/*
 * Defines a file-private factory that makes a fresh Compose string state, empty at first, on each
 * call.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private val VideoSourcePathState: () -> MutableState<String> = { mutableStateOf("") }
