/*
 * Defines a file-private lambda that returns a new empty-string MutableState on each invocation.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private val VideoSourceUrlState: () -> MutableState<String> = { mutableStateOf("") }
