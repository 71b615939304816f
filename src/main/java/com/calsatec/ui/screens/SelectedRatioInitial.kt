package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Initial aspect-ratio selection of the text-to-image screen.
internal val selectedRatioInitial: () -> MutableState<String> = { mutableStateOf("1:1") }
