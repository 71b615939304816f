/*
 * Defines a file-private factory whose every call creates a separate Compose state, starting
 * empty.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private val VideoThumbnailUrlState: () -> MutableState<String> = { mutableStateOf("") }
